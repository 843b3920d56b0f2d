package com.gardafen.members.sdk.utils;

/**
 * The result of a credit card scan.
 */
public class CreditCardScanInfo {
    public String formattedCardNumber;
    public boolean isExpiryValid;
    public int expiryMonth;
    public int expiryYear;
}
