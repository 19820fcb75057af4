/*
 * Holds one alert as a level code and a description code, and moves it to and from a stream as
 * exactly two bytes, level first. toString turns both codes into names for logging. The int
 * constants below supply the codes for both fields, and the finished and certificate verify
 * messages use them to send a fatal handshake_failure alert.
 */
package hit.as400crysec.SSL;

import hit.as400crysec.ByteUtil;
import hit.as400crysec.StreamableData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An SSL alert message.
 */

public class AlertMessage implements StreamableData {
    public int level;
    public int description;
    
    public AlertMessage() {
    }
    
    public AlertMessage(int level, int description) {
        this.level = level;
        this.description = description;
    }
    
    /**
     * OutputStream.write(int) keeps only the low eight bits, so a value such as 258 would go out
     * as 2.
     */
    public void output(OutputStream out) throws IOException {
        out.write(this.level);
        out.write(this.description);
    }
    
    /**
     * Reads in the same order that output writes, so a round trip gives back both fields.
     */
    public void input(InputStream in) throws IOException {
        this.level = ByteUtil.inputByte(in);
        this.description = ByteUtil.inputByte(in);
    }
    
    /**
     * The size is fixed: one level byte plus one description byte, matching output.
     */
    public int length() {
        return 2;
    }
    
    /**
     * Any code that is not listed maps to "unknown". For example, level 2 with description 42
     * prints "fatal bad_certificate", and level 3 prints as "unknown".
     */
    public String toString() {
        String l;
        switch (this.level) {
        case warning: l = "warning"; break;
        case fatal: l = "fatal"; break;
        default: l = "unknown";
        }
        String d;
        switch (this.description) {
        case close_notify: d = "close_notify"; break;
        case unexpected_message: d = "unexpected_message"; break;
        case bad_record_mac: d = "bad_record_mac"; break;
        case decompression_failure: d = "decompression_failure"; break;
        case handshake_failure: d = "handshake_failure"; break;
        case no_certificate: d = "no_certificate"; break;
        case bad_certificate: d = "bad_certificate"; break;
        case unsupported_certificate: d = "unsupported_certificate"; break;
        case certificate_revoked: d = "certificate_revoked"; break;
        case certificate_expired: d = "certificate_expired"; break;
        case certificate_unknown: d = "certificate_unknown"; break;
        case illegal_parameter: d = "illegal_parameter"; break;
        default: d = "unknown";
        }
        return l + " " + d;
    }
    
    public static final int warning = 1;
    public static final int fatal = 2;
    public static final int close_notify = 0;
    public static final int unexpected_message = 10;
    public static final int bad_record_mac = 20;
    public static final int decompression_failure = 30;
    public static final int handshake_failure = 40;
    public static final int no_certificate = 41;
    public static final int bad_certificate = 42;
    public static final int unsupported_certificate = 43;
    public static final int certificate_revoked = 44;
    public static final int certificate_expired = 45;
    public static final int certificate_unknown = 46;
    public static final int illegal_parameter = 47;
}
