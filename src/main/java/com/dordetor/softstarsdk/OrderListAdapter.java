/*
 * Binds a list of order entries to the rows of a list view, one row per entry in list order.
 * getView inflates a row layout found by name only when no recycled row is passed in. It caches
 * the row's eight text views in a ViewHolder stored as the view's tag, then rewrites every row
 * from the entry at its position. Four views show an entry's number, date, amount and server name;
 * the other four keep their current text and are only restyled black and bold.
 */
package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class OrderListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held as passed; the count, item and id methods all read it directly, so it must not be null.
     */
    private List<OrderEntry> orders;

    /**
     * Caches a row's text views so that a recycled row skips the eight findViewById searches; one
     * instance is attached to each inflated row through setTag.
     */
    final class ViewHolder {
        TextView label1;
        TextView label2;
        TextView label3;
        TextView label4;
        TextView orderAmount;
        TextView orderDate;
        TextView orderNumber;
        TextView orderServer;

        public ViewHolder(TextView orderNumber, TextView orderDate, TextView orderAmount, TextView orderServer, TextView label1, TextView label2, TextView label3, TextView label4) {
            this.orderNumber = orderNumber;
            this.orderDate = orderDate;
            this.orderAmount = orderAmount;
            this.orderServer = orderServer;
            this.label1 = label1;
            this.label2 = label2;
            this.label3 = label3;
            this.label4 = label4;
        }
    }

    public OrderListAdapter(Context context, List<OrderEntry> orders) {
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.context = context;
    }

    @Override
    public final int getCount() {
        return this.orders.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.orders.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Returns the first index of an equal element, not necessarily the position: for a list
        // [a, b, a], position 2 yields id 0.
        return this.orders.indexOf(getItem(position));
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row looks up its layout and ids by name; a recycled row must have come from
        // this adapter, since its tag is cast back to ViewHolder.
        if (view == null) {
            int layoutId = this.context.getResources().getIdentifier("list_item", "layout", this.context.getPackageName());
            // Inflated with no parent, so the root layout parameters of the row XML are ignored.
            view = this.inflater.inflate(layoutId, null);
            int orderNumberId = this.context.getResources().getIdentifier("orderNumber", "id", this.context.getPackageName());
            int orderDateId = this.context.getResources().getIdentifier("orderDate", "id", this.context.getPackageName());
            int orderAmountId = this.context.getResources().getIdentifier("orderAmount", "id", this.context.getPackageName());
            int orderServerId = this.context.getResources().getIdentifier("orderServername", "id", this.context.getPackageName());
            int label1Id = this.context.getResources().getIdentifier("textView1", "id", this.context.getPackageName());
            int label2Id = this.context.getResources().getIdentifier("textView2", "id", this.context.getPackageName());
            int label3Id = this.context.getResources().getIdentifier("textView3", "id", this.context.getPackageName());
            int label4Id = this.context.getResources().getIdentifier("textView4", "id", this.context.getPackageName());
            viewHolder = new ViewHolder((TextView) view.findViewById(orderNumberId), (TextView) view.findViewById(orderDateId), (TextView) view.findViewById(orderAmountId), (TextView) view.findViewById(orderServerId), (TextView) view.findViewById(label1Id), (TextView) view.findViewById(label2Id), (TextView) view.findViewById(label3Id), (TextView) view.findViewById(label4Id));
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Every field is set again on each call, because a recycled row still shows the previous
        // entry's values and colours.
        viewHolder.orderNumber.setText(this.orders.get(position).orderNumber);
        viewHolder.orderNumber.setTextColor(Color.BLACK);
        viewHolder.orderDate.setText(this.orders.get(position).orderDate);
        viewHolder.orderDate.setTextColor(Color.BLACK);
        viewHolder.orderAmount.setText(this.orders.get(position).orderAmount);
        viewHolder.orderAmount.setTextColor(Color.BLACK);
        viewHolder.orderServer.setText(this.orders.get(position).serverName);
        viewHolder.orderServer.setTextColor(Color.BLACK);
        // The four label views get no text here, only black bold styling; they keep whatever text
        // the row already holds.
        viewHolder.label1.setTextColor(Color.BLACK);
        viewHolder.label1.setTypeface(null, Typeface.BOLD);
        viewHolder.label2.setTextColor(Color.BLACK);
        viewHolder.label2.setTypeface(null, Typeface.BOLD);
        viewHolder.label3.setTextColor(Color.BLACK);
        viewHolder.label3.setTypeface(null, Typeface.BOLD);
        viewHolder.label4.setTextColor(Color.BLACK);
        viewHolder.label4.setTypeface(null, Typeface.BOLD);
        return view;
    }
}
