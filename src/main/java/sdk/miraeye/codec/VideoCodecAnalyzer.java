/*
 * Keeps codec status in static fields shared by every instance. Constructing one sets enabled and
 * resets count to 0 and ready to false. notifyListener reports ready only while enabled and a
 * listener is set. EncoderBase reads isEnabled and isReady to choose an encoder, and
 * HardwareMediaEncoder logs getReport and getCount.
 */
package sdk.miraeye.codec;

class VideoCodecAnalyzer
{
    public interface Listener
    {
        void onStatus(boolean success, VideoCodecAnalyzer analyzer);
    }

    private static int count = 0;
    private static boolean enabled = false;
    private static boolean ready = false;
    private Listener listener = null;
    private StatsLogger report = null;


    static
    {
        // In a release build, class initialization throws while the class still has this simple
        // name; the message gives a keep rule.
        if(BuildUtils.isReleaseBuild() && VideoCodecAnalyzer.class.getSimpleName().equals("VideoCodecAnalyzer"))
            throw new RuntimeException("Please add proguard config:\n-keep class sdk.miraeye.**.JNI* {\n    *;\n}");

        count = 0;
        enabled = false;
        ready = false;
    }

    public VideoCodecAnalyzer(Listener listener)
    {
        this.listener = listener;
        report = new StatsLogger("VideoCodec");
        enabled = true;
        count = 0;
        ready = false;
    }

    public void notifyListener()
    {
        if(enabled)
        {
            // Holds the instance lock while calling the listener, so calls through one instance do
            // not overlap.
            synchronized (this)
            {
                if(listener != null)
                    listener.onStatus(ready, this);
            }
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isReady()
    {
        return ready;
    }

    public String getReport()
    {
        return report.getText();
    }

    public int getCount()
    {
        return count;
    }
}
