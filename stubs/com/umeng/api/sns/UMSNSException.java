/*
 * Stand-in for Umeng's share SDK (com.umeng.api.sns.UMSNSException): the error a failed share
 * reports.
 */
package com.umeng.api.sns;

public class UMSNSException extends Exception {
    public UMSNSException(String message) {
        super(message);
    }
}
