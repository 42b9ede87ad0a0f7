import com.jallatro.base.tctime.TCTime;
import com.jallatro.incident.ArchiveRecord;
import com.jallatro.incident.RecordArchiver;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A reader's part: one incident record per main street given on the
 * command line, archived into incident_db.archived_incident_record_<yyyy_MM>.
 */
public class ArchiveExample {
	public static void main(String[] args) throws Exception {
		List<ArchiveRecord> records = new ArrayList<ArchiveRecord>();
		for (String street : args) {
			ArchiveRecord rec = new ArchiveRecord();
			rec.setMain_st(street);
			rec.setTime_zone(TimeZone.getTimeZone("America/Chicago"));
			rec.setS_datetime(new TCTime());
			rec.setMarket("Chicago");
			records.add(rec);
		}
		RecordArchiver.getArchiver("incident_db", "archived_incident_record").archiveRecords(records);
		RecordArchiver.updateAndClose(60000, 1);
	}
}
