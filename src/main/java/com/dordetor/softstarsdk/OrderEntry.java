package com.dordetor.softstarsdk;

/**
 * One row of the order records list: what OrderRecords reads from the payTracking answer and
 * OrderListAdapter shows.
 */
final class OrderEntry {
    final String orderNumber;
    final String orderDate;
    final String orderAmount;
    final String serverName;

    OrderEntry(String orderId, String payDate, String point, String serverName) {
        this.orderNumber = orderId;
        this.orderDate = payDate;
        this.orderAmount = point;
        this.serverName = serverName;
    }
}
