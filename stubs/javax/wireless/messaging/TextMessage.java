/*
 * Stand-in for the SMS device API (JSR-120, javax.wireless.messaging), which MicroEmulator does
 * not serve: only the members the program calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
