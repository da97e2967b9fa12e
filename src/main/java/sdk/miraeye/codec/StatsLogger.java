/*
 * Builds a text report of newline-ended title:value lines, headed by tag:<tag>. getText returns
 * everything added so far.
 */
package sdk.miraeye.codec;

class StatsLogger
{
    private String tag;
    private StringBuilder report;

    public StatsLogger(String tag)
    {
        this.tag = tag;
        report = new StringBuilder();
        report.append("tag:");
        report.append(this.tag);
        report.append('\n');
    }

    public void addEntry(String title, String value)
    {
        report.append(title);
        report.append(':');
        report.append(value);
        report.append('\n');
    }

    public String getText()
    {
        return report.toString();
    }
}
