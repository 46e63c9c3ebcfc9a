/*
 * Gives one shared ChannelSelectionDao; the JVM creates Holder's instance on the first getInstance
 * call, with thread-safe class initialization.
 */
package unnamed;

public class ChannelSelectionDaoHolder {

    private ChannelSelectionDao channelSelectionDao = new ChannelSelectionDao();

    public static ChannelSelectionDao getInstance() {
        return Holder.instance.channelSelectionDao;
    }

    private static final class Holder {
        private static final ChannelSelectionDaoHolder instance = new ChannelSelectionDaoHolder();
    }

    private ChannelSelectionDaoHolder() {

    }
}
