/*
 * Stand-in for the quanorix SDK: receives the player's pay records as JSON
 * {"data":[{"pay_time":seconds,"real_currency_amount":fen}, ...]}.
 */
package com.quanorix.listener;

public interface PayRecordListener {
    void get(String json);
}
