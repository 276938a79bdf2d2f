package weblogic.jaxrs.monitoring.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Request statistics shared by the MBeans of the application, its resources, resource methods and
 * sub-resource locators: the count of requests and the execution times of the finished ones.
 * <p/>
 * A request is opened by {@link #addRequest(long, long)} and finished by
 * {@link #addFinishedRequest(long, long)} with the same id; a finish for an id that is not open is
 * ignored, so a request closed on an exception is not counted again when it finishes.
 */
public abstract class JaxRsExecutionStatisticsMBeanImpl {

    private final String name;
    /** Start times of the open requests, by request id. */
    private final Map<Long, Long> openRequests = new HashMap<Long, Long>();
    private long requestCount;
    private long executionTimeCount;
    private long executionTimeTotal;
    private long executionTimeLow;
    private long executionTimeHigh;

    protected JaxRsExecutionStatisticsMBeanImpl(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Counts a request and opens it.
     *
     * @param id          is the request id.
     * @param startMillis is the start time in milliseconds.
     */
    public synchronized void addRequest(final long id, final long startMillis) {
        requestCount++;
        openRequests.put(id, startMillis);
    }

    /**
     * Finishes the open request of the given id and records its execution time.
     *
     * @param id        is the request id.
     * @param endMillis is the end time in milliseconds.
     */
    public synchronized void addFinishedRequest(final long id, final long endMillis) {
        final Long startMillis = openRequests.remove(id);
        if (startMillis == null) {
            return;
        }
        final long time = endMillis - startMillis;
        if (executionTimeCount == 0 || time < executionTimeLow) {
            executionTimeLow = time;
        }
        if (time > executionTimeHigh) {
            executionTimeHigh = time;
        }
        executionTimeCount++;
        executionTimeTotal += time;
    }

    public synchronized long getRequestCount() {
        return requestCount;
    }

    /**
     * @return the count of finished requests, whose execution times the other statistics hold.
     */
    public synchronized long getExecutionTimeCount() {
        return executionTimeCount;
    }

    public synchronized long getExecutionTimeTotal() {
        return executionTimeTotal;
    }

    public synchronized long getExecutionTimeLow() {
        return executionTimeLow;
    }

    public synchronized long getExecutionTimeHigh() {
        return executionTimeHigh;
    }

    /**
     * @return the average execution time in milliseconds, 0 when no request has finished.
     */
    public synchronized double getExecutionTimeAverage() {
        return executionTimeCount == 0 ? 0 : (double) executionTimeTotal / executionTimeCount;
    }
}
