/*
 * Probes, as a timer task, for the local host name and each service name tied to it. Each run
 * sends one query asking about those names with type ANY, with the records this host would claim
 * attached as authoritative answers. postRun then advances the state; once the state leaves
 * probing, the task cancels itself and reports that probing is done. scheduleNext throttles
 * probing: a probe started within 5 s of the last one raises a counter, and from 10 on probing
 * drops to once per second.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Logger;

/**
 * The Prober sends probes for all service infos that needs probing as well as for the host name.
 */
public class Prober extends DNSTask {
    static Logger logger2 = Logger.getLogger(Prober.class.getName());

    public Prober(JmDNSImpl jmDNSImpl) {
        super(jmDNSImpl, getDefaultTtl());
        // The state is set before associating, so the first run finds the entries tied to
        // PROBING_1.
        setState(DNSState.PROBING_1);
        updateState(DNSState.PROBING_1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DNSOutgoing addAnswers(DNSOutgoing out) throws IOException {

        // send probes for JmDNS itself
        out.addQuestion(DNSQuestion.newQuestion(getDns().getLocalHost().getName(), DNSRecordType.TYPE_ANY, DNSRecordClass.CLASS_IN, false));
        for (DNSRecord answer : getDns().getLocalHost().answers(false, getTtl())) {
            out = addAuthoritativeAnswer(out, answer);
        }
        return out;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DNSOutgoing addAnswersForService(ServiceEntry info, DNSOutgoing outgoing) throws IOException {
        DNSOutgoing out = outgoing;
        out = addQuestion(out, DNSQuestion.newQuestion(info.getQualifiedName(), DNSRecordType.TYPE_ANY, DNSRecordClass.CLASS_IN, false));

        // The claimed record names the local host as target, with the service's priority, weight
        // and port.
        ServiceRecord record = new ServiceRecord(info.getQualifiedName(), DNSRecordClass.CLASS_IN, false, getTtl(),
                info.getPriority(), info.getWeight(), info.getPort(), getDns().getLocalHost().getName());
        out = addAuthoritativeAnswer(out, record);
        return out;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleException(Throwable e) {
        // Any failure during run asks the host object to recover.
        getDns().recover();
    }

    public void scheduleNext(Timer timer) {
        // For example, throttle 3 with the last increment 2 s ago becomes 4, while a gap of 5 s or
        // more resets it to 1; the timestamp is updated either way.
        long now = System.currentTimeMillis();
        if (now - getDns().getLastThrottleIncrement() < 5000) {
            getDns().setThrottle(getDns().getThrottle() + 1);
        } else {
            getDns().setThrottle(1);
        }
        getDns().setLastThrottleIncrement(now);
        // Once the throttle reaches 10, or probing has ended, the task runs after 1 s and then
        // every second, unless the host is canceling or canceled.
        if (getDns().isProbing() && getDns().getThrottle() < 10) {
            // probe every 250 ms after a random start delay
            timer.schedule(this, JmDNSImpl.getRandom().nextInt(251),
                    250L);
        } else if (!getDns().isCanceling() && !getDns().isCanceled()) {
            // After probing phase has ended
            timer.schedule(this, 1000L,
                    1000L);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLogName() {
        return "Prober(" + ((getDns() != null) ? getDns().getName() : "") + ")";
    }

    /**
     * @see unnamed.DNSTask#getTaskName()
     */
    @Override
    public String getTaskName() {
        return "probing";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean cancel() {
        // Associations are dropped before the timer task is stopped, so entries no longer match
        // this task.
        this.unregister();
        return super.cancel();
    }

    @Override
    protected boolean isRunnable() {
        return (!getDns().isCanceling() && !getDns().isCanceled());
    }

    @Override
    protected DNSOutgoing createOutgoing() {
        // query
        return new DNSOutgoing(0);
    }

    @Override
    protected void postRun() {
        // When the new state is no longer probing, the task stops and onProbingDone is called.
        setState(getState().advance());
        if (!getState().isProbing()) {
            // Probing has finished, so move to the next task.
            cancel();
            getDns().onProbingDone();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " state: " + getState();
    }
}
