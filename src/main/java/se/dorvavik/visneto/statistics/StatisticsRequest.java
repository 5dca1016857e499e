/*
 * Holds the interval and recipient for one report, set through chained setters; StatisticsReport
 * sends nothing when either one is missing.
 */
package se.dorvavik.visneto.statistics;

import org.joda.time.Interval;

public class StatisticsRequest {
    private Interval interval;
    private String recipient;

    public StatisticsRequest withInterval(Interval interval){
        this.interval = interval;
        return this;
    }

    public StatisticsRequest withRecipient(String recipient){
        this.recipient = recipient;
        return this;
    }

    public Interval interval(){
        return interval;
    }

    public String recipient(){
        return recipient;
    }
}
