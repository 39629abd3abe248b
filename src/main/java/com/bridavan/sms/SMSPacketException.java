/*
 * Checked exception SMSPacket throws for misuse, exceeded limits and service errors.
 */
package com.bridavan.sms;

public class SMSPacketException extends Exception  
 {

public SMSPacketException(String msg) {
    super(msg);
}

}
