/*
 * Provides the shared run cycle for DNS tasks that run on a timer. A task first ties itself to the
 * host object and to every registered service in a given state through updateState. Each run
 * collects the host and the services still tied to this task in its current state. It lets the
 * subclass add records for each of them to one outgoing message, sends that message and advances
 * those listeners, then calls postRun so the subclass can move its state on. If nothing was added,
 * or the task is not runnable, the task cancels itself and skips postRun.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DNSTask passes common functionalities to the different tasks
 */
public abstract class DNSTask extends JmDNSTask {
    static Logger logger = Logger.getLogger(DNSTask.class.getName());

    /**
     * Default record time to live, in seconds as DNS TTLs are; the shown subclasses pass it to the
     * constructor.
     */
    private static int defaultTtl = 3600;
    private final int ttl;

    /**
     * Current state of this task. Subclasses set it before the first run, and run compares it with
     * each entry's association to decide whether that entry is answered.
     */
    private DNSState state = null;

    public DNSTask(JmDNSImpl jmDNSImpl, int ttl) {
        super(jmDNSImpl);
        this.ttl = ttl;
    }

    /**
     * @return the defaultTtl
     */
    public static int getDefaultTtl() {
        return defaultTtl;
    }

    /**
     * Adds the answers for the host itself.
     *
     * @param out
     * @return new outgoing message
     */
    protected abstract DNSOutgoing addAnswers(DNSOutgoing out) throws IOException;

    /**
     * @param info
     * @param outgoing
     * @return new outgoing message
     */
    protected abstract DNSOutgoing addAnswersForService(ServiceEntry info, DNSOutgoing outgoing) throws IOException;

    /**
     * Ties the host object and each registered service to this task in the given state. Every
     * service value is cast to ServiceEntry, so the services map must hold only those.
     */
    protected void updateState(DNSState suivant) {
        // We have to go through all the services so they can be updated
        // correctly. But we can do it in unsync way to prevent any deadlock

        synchronized (getDns()) {
            getDns().associateWithTask(this, suivant);
        }
        for (DNSEntry entry : getDns().getServices().values()) {
            ServiceEntry info = (ServiceEntry) entry;
            info.associateWithTask(this, suivant);
        }

    }

    /**
     * @param throwable
     */
    protected abstract void handleException(Throwable throwable);

    /**
     * @param list
     */
    protected void notifyListeners(List<DNSListener> list) {
        // A null list does nothing. Each listener's advanceState runs while that listener's own
        // lock is held.
        if (list != null) {
            for (DNSListener listener : list) {
                synchronized (listener) {
                    listener.advanceState(this);

                }
            }
        }
    }

    public abstract String getTaskName();

    protected abstract boolean isRunnable();

    /**
     * @return a new output
     */
    protected abstract DNSOutgoing createOutgoing();

    protected void setState(DNSState state) {
        this.state = state;
    }

    protected abstract void postRun();

    /**
     * @return the ttl
     */
    public int getTtl() {
        return ttl;
    }

    /**
     * Reverses updateState: the host's association is removed under the host's lock, then each
     * service's association is removed without that lock.
     */
    protected void unregister() {
        synchronized (getDns()) {
            getDns().removeAssociationWithTask(this);
        }
        // Remove the task from all services
        for (DNSEntry entry : getDns().getServices().values()) {
            ServiceEntry info = (ServiceEntry) entry;
            info.removeAssociationWithTask(this);
        }

    }

    protected DNSState getState() {
        return state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // The message is created before the try so that, after the host and service passes, an
        // empty message can be detected.
        DNSOutgoing out = createOutgoing();
        try {
            if (this.isRunnable()) {
                List<DNSListener> list = new ArrayList<DNSListener>();
                // The host's lock is held across the association check and the adding of answers,
                // so the two see the same association.
                synchronized (getDns()) {
                    // add answers for JmDNS itself
                    if (getDns().isAssociatedWithTask(this, getState())) {
                        logger.finer(this.getLogName() + ".run() JmDNS " + this.getTaskName() + " " + getDns().getName());
                        list.add(getDns());
                        out = addAnswers(out);
                    }
                }
                // add answers for services
                for (DNSEntry entry : getDns().getServices().values()) {
                    ServiceEntry info = (ServiceEntry) entry;
                    // Each service is locked only while it is checked and answered, not for the
                    // whole loop.
                    synchronized (info) {
                        if (info.isAssociatedWithTask(this, getState())) {
                            logger.fine(this.getLogName() + ".run() JmDNS " + this.getTaskName()
                                    + " " + info.getQualifiedName());
                            list.add(info);
                            out = addAnswersForService(info, out);
                        }
                    }
                }
                // An empty message means nothing is tied to this task in this state any more.
                // Listeners are still advanced, then the task stops without postRun.
                if (out.isEmpty()) {
                    notifyListeners(list);
                    this.cancel();
                    return;
                } else {
                    logger.finer(this.getLogName() + ".run() JmDNS " + this.getTaskName() + " #" + getState());
                    getDns().send(out);

                    notifyListeners(list);
                }
            } else {
                this.cancel();
                return;
            }
        } catch (Throwable e) {
            // Any throwable, including one from send, is logged and passed to the subclass.
            // Control then falls through to postRun, so the state still advances after a failure.
            logger.log(Level.WARNING, this.getLogName() + ".run() exception ", e);
            handleException(e);
        }
        postRun();
    }

}
