/*
 * Parses one complete CR LF-terminated message into a header type, a text payload, a 128-byte
 * signature and, for set/key/pub/get replies, a status flag and a data field. Messages of 130
 * bytes or fewer are not parsed: type, payload and signature stay null and valid stays false. Any
 * other four-byte header is classed as a valid nonce.
 */
package com.miviza.v2programmer.modules;

import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

public class BluetoothResult implements Serializable {

    private String payload;
    private String signature;
    private byte[] rawPayload;
    private String type;
    private boolean valid = false;

    private String data;
    private boolean success = false;
    private String moduleName;

    BluetoothResult(byte[] payload, String moduleName) {
        // 130 bytes is the 128-byte signature plus CR LF, so at least one payload byte is needed.
        // For example, a 131-byte message yields a 1-byte payload.
        if(payload.length > 130) {
            Log.d("RESULT", "PARSE RERSULT");
            parseResult(payload);
        }
        this.moduleName = moduleName;
    }

    // Layout: payload, then a 128-byte signature, then CR LF
    private void parseResult(byte[] payload){
        rawPayload = payload;
        // For a 200-byte message, the signature is bytes 70 to 197 and the payload is bytes 0 to
        // 69.
        signature = new String(Arrays.copyOfRange(payload, payload.length - 130, payload.length - 2));
        this.payload = new String(Arrays.copyOfRange(payload, 0, payload.length - 130));
        String header = new String(Arrays.copyOfRange(payload, 0, 4));
        Log.d("RESULT", header);
        switch (header){
            case "set:":
                type = "set";
                parsePayload();
                break;
            case "key:":
                type = "key";
                parsePayload();
                break;
            case "pub:":
                type = "pub";
                parsePayload();
                break;
            case "get:":
                type = "get";
                parsePayload();
                break;
            // Any unrecognised header, including one from a payload shorter than four bytes that
            // runs into the signature, is taken as a nonce.
            default:
                type = "nonce";
                valid = true;
                break;
        }
    }

    private void parsePayload() {
        valid = true;
        // Bytes 4 to 7 are compared as text with "0x01"; any other text leaves success false.
        String status = new String(Arrays.copyOfRange(rawPayload, 4, 8));

        if (status.equals("0x01"))
            success = true;

        // Data runs from byte 12 to the start of the signature, skipping bytes 8 to 11. Math.max
        // keeps the range valid for short payloads: a 140-byte message has a 10-byte payload, so
        // dataEnd is 12 and data is empty.
        int dataEnd = Math.max(12, rawPayload.length - 130);
        data = new String(Arrays.copyOfRange(rawPayload, 12, dataEnd));

    }

    public String getType(){
        return type;
    }

    public String getSignature(){
        return signature;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isValid() {
        return valid;
    }

    public String getData() {
        return data;
    }

    public byte[] getRawPayload() {
        return rawPayload;
    }

    public boolean isSuccessful() {
        return success;
    }

    public String getModuleName() {
        return moduleName;
    }

    @Override
    public String toString() {
        // For an unparsed message both parts are null, giving "nullnull".
        return payload + signature;
    }
}
