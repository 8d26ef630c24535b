/*
 * Holds a receipt payload string and an optional Long id; the one-argument constructor leaves the
 * id null, as VcaManager uses it for purchase receipts and hash-failure markers, and toString
 * prints both fields.
 */
package com.ixtenix.talkingfriends.vca;

public class VcaReceipt {

    private Long id;
    private String receiptData;


    public VcaReceipt() {
    }

    public VcaReceipt(String receiptData) {
        this(null, receiptData);
    }

    public VcaReceipt(Long id, String receiptData) {
        this.id = id;
        this.receiptData = receiptData;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public void setReceiptData(String receiptData) {
        this.receiptData = receiptData;
    }


    @Override
    public String toString() {
        return "VcaReceipt [id=" + id + ", receiptData=" + receiptData + "]";
    }

}
