// Stand-in: the listener of entry grid row data (no event is sent here).
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
}
