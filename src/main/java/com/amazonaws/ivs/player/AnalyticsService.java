/*
 * Runs the scheduled upload jobs. onStartJob makes sure a real HTTP client exists, then a worker
 * thread reads the URL and event batch from the job extras, posts them as a form body and finishes
 * the job on any outcome without rescheduling. The shared static client starts as a do-nothing
 * placeholder that prepare replaces, and both the scheduling side and each job call prepare.
 */
package com.amazonaws.ivs.player;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.Base64;

import com.amazonaws.ivs.net.HttpClient;
import com.amazonaws.ivs.net.HttpClientFactory;
import com.amazonaws.ivs.net.Method;
import com.amazonaws.ivs.net.Request;
import com.amazonaws.ivs.net.Response;
import com.amazonaws.ivs.net.ResponseCallback;

import java.nio.ByteBuffer;

public class AnalyticsService extends JobService {

    /**
     * While this is the placeholder, execute does nothing and no callback fires.
     */
    private static HttpClient httpClient = new NoopHttpClient();

    private Request formatRequest(String url, String data) {
        Request request = new Request(url, Method.POST);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // The body is "data=" plus the Base64 of the JSON text; e.g. "[]" becomes data=W10=
        // followed by the line terminator that Base64.DEFAULT appends.
        byte[] encodedData = Base64.encode(data.getBytes(), Base64.DEFAULT);
        byte[] prefix = "data=".getBytes();
        ByteBuffer content = ByteBuffer.allocateDirect(encodedData.length + prefix.length);
        content.put(prefix).put(encodedData);
        // Resets the position to 0 after the puts; without it the buffer would report nothing
        // remaining to send.
        content.rewind();

        request.setContent(content);

        return request;
    }

    public static void prepare(Context context) {
        if (httpClient == null || httpClient instanceof NoopHttpClient) {
            httpClient = HttpClientFactory.create(context);
        }
    }

    private void send(final JobParameters params) {
        BaseBundle extras = params.getExtras();
        String url = extras.getString("url");
        String events = extras.getString("events");

        // A job lacking either extra is finished at once and not retried.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(events)) {
            jobFinished(params, false);
            return;
        }

        Logging.d("Analytics: Sending " + events);
        httpClient.execute(formatRequest(url, events), new ResponseCallback() {
            @Override
            public void onResponse(Response response) {
                // Success and failure both finish with no reschedule, so a failed batch is
                // dropped.
                jobFinished(params, false);
            }

            @Override
            public void onError(Exception e) {
                Logging.w("Analytics: Error sending HTTP request", e);
                jobFinished(params, false);
            }
        });
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // The job may run in a fresh process, where Analytics has not prepared the client yet.
        prepare(this);
        // onStartJob runs on the main thread, so the request is made from a separate thread;
        // returning true keeps the job active until jobFinished is called.
        Thread thread = new Thread("SendAnalytics") {
            @Override
            public void run() {
                send(params);
            }
        };
        thread.start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled.
        return false;
    }

    public static class NoopHttpClient implements HttpClient {
        private NoopHttpClient() {
        }

        @Override
        public void execute(Request request, ResponseCallback callback) {
        }

        @Override
        public void release() {
        }
    }
}
