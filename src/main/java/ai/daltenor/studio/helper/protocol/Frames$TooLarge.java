package ai.daltenor.studio.helper.protocol;

/** A frame longer than the limit: the connection that sent it is closed. */
public final class Frames$TooLarge extends RuntimeException {
    public Frames$TooLarge(int limit) {
        super("frame oltre " + limit + " byte");
    }
}
