/*
 * Measures the reachability of a list of addresses as success rates, using icmp4j ICMP echo
 * requests. A minimum-priority thread started in the constructor loops without end. In each round
 * it pings every address up to four times and records a success for the first answered attempt
 * through incSuccessCount, or adds four to the base through incBaseValue when all four fail. It
 * then sleeps for whatever remains of the interval, and all results of one round are logged under
 * the date taken when the round began.
 */
package dksh.devmon;

import dksh.debug.Debug;
import dksh.debug.DebugItem;
import dksh.util.VM;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.icmp4j.IcmpPingRequest;
import org.icmp4j.IcmpPingResponse;
import org.icmp4j.IcmpPingUtil;

public class IcmpPingLogger extends RateLogger
{
    /**
     * Kept in the same order as the data set titles passed to super, so indexOf(ip) is the data
     * set index; a duplicated address always maps to its first index.
     */
    final List<String> ipAddressList=new LinkedList<String>();

    Thread pingThread;

    public IcmpPingLogger(String[] ips)
    {
        this(ips, 1000);
    }

    /**
     * Pings each address up to 4 times per interval to check the up/down statuses
     * @param ips addresses to ping
     * @param interval ping interval and timeout in milliseconds
     */
    public IcmpPingLogger(String[] ips, final int interval)
    {
        super("Ping Log", ips, null);
        for(String ip: ips)
        {
            this.ipAddressList.add(ip);
        }

        this.pingThread=new Thread("Ping Logger Thread")
        {
            @Override
            public void run()
            {
                this.setPriority(Thread.MIN_PRIORITY);

                final int maxCount=4;
                while(true)
                {
                    // The round deadline uses VM.upMillis rather than wall-clock time.
                    final long nextStart=VM.upMillis()+interval;

                    Date logDate=new Date();

                    pingLoop:
                    for(String ip: IcmpPingLogger.this.ipAddressList)
                    {
                        for(int i=0;i<maxCount;i++)
                        {
                            try
                            {
                                IcmpPingRequest request=IcmpPingUtil.createIcmpPingRequest();
                                request.setHost(ip);
                                // Each attempt waits up to one interval, so a round with
                                // unreachable hosts can run longer than the interval: ten hosts
                                // that never answer at 1000 ms take up to 40 seconds, and the next
                                // round then starts without sleeping.
                                request.setTimeout(interval);
                                request.setPacketSize(1);
                                IcmpPingResponse response=IcmpPingUtil.executePingRequest(request);
                                String formattedResponse=IcmpPingUtil.formatResponse(response);

                                if(response.getSuccessFlag())
                                {
                                    Debug.setLog(DebugItem.UTIL, 9, "Ping", "reachable", formattedResponse);
                                    IcmpPingLogger.this.incSuccessCount(logDate, IcmpPingLogger.this.ipAddressList.indexOf(ip), 1.0);
                                    // An answer ends the attempts for this address and skips the
                                    // incBaseValue call below.
                                    continue pingLoop;
                                }
                                else
                                {
                                    Debug.setLog(DebugItem.UTIL, 9, "Ping", "non-reachable", ip+" "+formattedResponse);
                                }
                            }
                            catch (Exception e) { }
                        }
                        // Reached only after four failed attempts.
                        IcmpPingLogger.this.incBaseValue(logDate, IcmpPingLogger.this.ipAddressList.indexOf(ip), maxCount);
                    }

                    if(nextStart-VM.upMillis()>0)
                    {
                        try
                        {
                            sleep(nextStart-VM.upMillis());
                        }
                        catch (Exception e) {}
                    }
                }
            }
        };
        this.pingThread.start();
    }
}
