/*
 * Parses the install referrer extra as an &-separated query string, decoding each key and value as
 * UTF-8. It saves any of the five utm_* values found into the "REF" preferences, then passes the
 * same intent to CampaignTrackingReceiver whether or not parsing worked.
 */
package com.dordetor.softstarsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomReceiver extends BroadcastReceiver {
	private final String[] utmKeys = { "utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content" };

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final Bundle extras = intent.getExtras();
		try {
			final String referrer = extras.getString("referrer");
			final Map<String, String> map = new LinkedHashMap<String, String>();
			final String[] pairs=referrer.split("&");
			if(pairs.length>0) {
				for(final String pair:pairs) {
					final int idx=pair.indexOf("=");
					// Pairs without "=" are skipped, and a repeated key keeps its last value, e.g.
					// "utm_source=a&utm_source=b" stores b.
					if(idx<0) continue;
					map.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx+1), "UTF-8"));
				}			
			} else if(pairs.length==1){
				map.put(pairs[0],pairs[0]);
			}
			final SharedPreferences.Editor edit = context.getSharedPreferences("REF",Context.MODE_PRIVATE).edit();
			for(final String key:utmKeys) {
				final String value=map.get(key);
				if(value!=null) {
					edit.putString(key, value);
				}
			}
			// commit writes synchronously; utm keys absent from this referrer keep any value saved
			// earlier.
			edit.commit();
		} catch (final UnsupportedEncodingException ex) {
			// the referrer is still passed on to the campaign receiver below
		} catch (final Exception ex) {
			// the referrer is still passed on to the campaign receiver below
		} finally {
			// Runs even when the extras or referrer are missing or decoding throws, since both
			// catches swallow the error.
			new CampaignTrackingReceiver().onReceive(context, intent);
		}
	}
}
