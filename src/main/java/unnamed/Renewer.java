/*
 * Re-announces, every 30 minutes, the host's records and those of each service tied to it as
 * unsolicited responses with no questions. The task starts in ANNOUNCED and ties itself to all
 * entries in that state. Each run sends their current answers, and postRun advances the state,
 * cancelling the task once it is no longer announced.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Logger;

/**
 * The Renewer is there to send regular renewal announcements
 */
public class Renewer extends DNSTask {
    static Logger logger3 = Logger.getLogger(Renewer.class.getName());

    public Renewer(JmDNSImpl jmDNSImpl) {
        super(jmDNSImpl, getDefaultTtl());

        // The state is set before associating, so the first run finds the entries tied to
        // ANNOUNCED.
        setState(DNSState.ANNOUNCED);
        updateState(DNSState.ANNOUNCED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DNSOutgoing addAnswers(DNSOutgoing out) throws IOException {
        // send answers for JmDNS itself
        for (DNSRecord answer : getDns().getLocalHost().answers(true, getTtl())) {
            // We need an empty questions set
            out = addAnswer(out, null, answer);
        }
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DNSOutgoing addAnswersForService(ServiceEntry info, DNSOutgoing out) throws IOException {
        for (DNSRecord answer : info.answers(true, getTtl(), getDns().getLocalHost())) {
            // We need an empty questions set
            out = addAnswer(out, null, answer);
        }
        return out;
    }

    @Override
    protected void handleException(Throwable e) {
        // Any failure during run asks the host object to recover.
        getDns().recover();
    }

    public void scheduleNext(Timer timer) {
        // Nothing is scheduled once the host is canceling or canceled, and the first run comes
        // after a full period, not at once.
        if (!getDns().isCanceling() && !getDns().isCanceled()) {
            // Renew every half an hour.
            timer.schedule(this, 1800000L, 1800000L);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLogName() {
        return "Renewer(" + ((getDns() != null) ? getDns().getName() : "") + ")";
    }

    /**
     * @see unnamed.DNSTask#getTaskName()
     */
    @Override
    public String getTaskName() {
        return "renewing";
    }

    @Override
    public boolean cancel() {
        // Associations are dropped before the timer task is stopped.
        this.unregister();
        return super.cancel();
    }

    @Override
    protected boolean isRunnable() {
        return (!getDns().isCanceling() && !getDns().isCanceled());
    }

    @Override
    protected DNSOutgoing createOutgoing() {
        // response flags (QR | AA)
        return new DNSOutgoing(33792);
    }

    @Override
    protected void postRun() {
        // When the advanced state is no longer announced, the task cancels itself and unregisters.
        setState(getState().advance());
        if (!getState().isAnnounced()) {
            cancel();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " state: " + getState();
    }
}
