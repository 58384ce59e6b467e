/*
 * Holds a PostgreSQL type's oid, base type oid, name and mapping fields; setValmap parses text
 * such as "a:x;b:y" into a trimmed key-value map and leaves valmap unset for null.
 */
package belnono;

import java.util.HashMap;
import java.util.Map;

public class PgType {
	public int oid;
	public int baseTypeOid;
	public String name;
	public String typemap;
	public String func;
	Map<String, String> valmap;
	public PgType(int oid, int baseTypeOid, String name) {
		this.oid = oid;
		this.baseTypeOid = baseTypeOid;
		this.name = name;
	}
	public void setValmap(String valmap) {
		if (valmap!=null) {
			this.valmap = new HashMap<String, String>();
			String[] pairs = valmap.split(";");
			for (int i=0; i< pairs.length; i++) {
				String pair = pairs[i];
			    String[] keyValue = pair.split(":");
			    this.valmap.put(keyValue[0].trim(), keyValue[1].trim());
			}
		}
	}
}
