/*
 * Stand-in for the platform's push to the browser, written from the project's calls:
 * getSender().send(handler, json) prints one line "<handler> <json>" to standard output.
 */
package kd.bos.msgjet;

public class MsgSendFactory {
    private static final Sender SENDER = new Sender();

    public static Sender getSender() {
        return SENDER;
    }

    public static class Sender {
        public void send(String handler, String json) {
            synchronized (System.out) {
                System.out.println(handler + " " + json);
                System.out.flush();
            }
        }
    }
}
