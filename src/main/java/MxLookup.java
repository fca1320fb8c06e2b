import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Mail exchanger look-up for the built-in delivery.
 */
class MxLookup {
	private MxLookup() {
	}

	/**
	 * The MX host names of domain, best preference first, asked of dnsServer ("host" or
	 * "host:port") when it is set, else of the system's resolver; null when there are none.
	 */
	static String[] findMxHosts(String domain, String dnsServer) {
		try {
			Hashtable env = new Hashtable();
			// The JDK's JNDI DNS provider.
			env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
			if (dnsServer != null && !dnsServer.equals(""))
				env.put("java.naming.provider.url", "dns://" + dnsServer);
			Attribute mx = new InitialDirContext(env).getAttributes(domain, new String[] {"MX"}).get("MX");
			if (mx == null || mx.size() == 0)
				return null;
			ArrayList records = new ArrayList();
			for (int i = 0; i < mx.size(); i++)
				records.add(((String) mx.get(i)).trim().split("\\s+"));
			Collections.sort(records, new Comparator() {
				public int compare(Object a, Object b) {
					// MX preferences are 16-bit, so the subtraction cannot overflow; the sort is
					// stable, so equal preferences keep the DNS order.
					return Integer.parseInt(((String[]) a)[0]) - Integer.parseInt(((String[]) b)[0]);
				}
			});
			String[] hosts = new String[records.size()];
			for (int i = 0; i < hosts.length; i++) {
				String host = ((String[]) records.get(i))[1];
				// The trailing dot of the absolute name is dropped.
				hosts[i] = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
			}
			return hosts;
		} catch (Exception e) {
			AutosendUtils.logger.warning("MX look-up of " + domain + " failed: " + e);
			return null;
		}
	}
}
