/*
 * Callback told whether a report option should be shown.
 */
package media.itsme.common.dialog.room;

public interface IReport
{
	void onReport(boolean showReport);
}
