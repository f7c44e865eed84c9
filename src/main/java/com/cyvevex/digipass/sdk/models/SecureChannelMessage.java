/*
 * Holds one message's header and payload; SecureChannelCrypto treats nonce, body and
 * authenticationTag as hex text.
 */
package com.cyvevex.digipass.sdk.models;

/**
 * A parsed secure channel message.
 */
public class SecureChannelMessage {
    public byte protocolVersion;
    public byte messageType;
    public byte protectionType;
    public String serialNumber;
    public String nonce;
    public String body;
    public String authenticationTag;
    public String rawData;
    public boolean encrypted;
}
