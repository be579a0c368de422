// Stand-in for the instrument, a device we cannot have: test code, not part of the product.
package ex.stub;

import ex.Client;
import ex.platform.PlatformCore;
import ex.spec.Lxisync;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;
import ex.spec.LxisyncErrors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in instrument (not product code): a stand-in for the instrument's LXI trigger/sync
 * controller in slot 0 of the stand-in chassis. It holds the route alarms, the route
 * destinations and the other Lxisync settings and answers the Lxisync requests from them.
 * <p>
 * Routing: a pulse on a line (the chassis tells every line listener), or an enabled route
 * alarm firing, pulses through the chassis every destination whose drive mode is not Off and
 * whose sources or inverted sources list names that line or alarm. A route loop is passed round
 * once only.
 * <p>
 * Alarms: an enabled route alarm fires at its time (seconds + fraction, on the chassis clock),
 * then every period, repeat count times in all (0 = without end; period 0 = once). Firings whose
 * time has already passed when the alarm is enabled or changed are skipped.
 * <p>
 * The arm and trigger subsystems only hold their settings.
 */
public class LxiSyncCard implements Card, Chassis.LineListener
{
	private static final int OFF = VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff.intValue();
	private static final double MIN_PERIOD = 0.001;

	private static final List<String> ROUTE_SOURCES = names("LXI", "DIO", "BPL");
	private static final List<String> ROUTE_DESTINATIONS = names("LXI", "DIO", "BPL");
	private static final List<String> ROUTE_ALARMS = names("ALARM");
	private static final List<String> IO_PORTS = names("LXI", "DIO");
	/** The alarms and sources of the arm and trigger subsystems. */
	private static final List<String> ALARMS = names("ALARM");
	private static final List<String> SOURCES = names("LAN", "LXI", "DIO");

	/** One route alarm and where its schedule has got to. */
	private static class Alarm {
		boolean enabled = false;
		double seconds = 0, fraction = 0, period = 0;
		int count = 0;
		long next = 0; // index of the next firing of the schedule

		double at(long k) {
			return seconds + fraction + k * period;
		}
		boolean pending() {
			return enabled && (count == 0 || next < count) && (period > 0 || next == 0);
		}
		/** Skips the firings whose time lies before now. */
		void skipTo(double now) {
			if (period > 0)
				next = Math.max(next, (long) Math.ceil((now - at(0)) / period));
			else if (at(0) < now)
				next = 1;
		}
	}

	/** One route destination. */
	private static class Dest {
		String path = "";
		int mode = OFF;
		String sources = "";
		String inverted = "";
		boolean or = false;
		boolean software = false;

		boolean routes(String line) {
			return mode != OFF && (contains(sources, line) || contains(inverted, line));
		}
	}

	private final Chassis chassis;
	private final Map<String, Alarm> alarms = new LinkedHashMap<String, Alarm>();
	private final Map<String, Dest> dests = new LinkedHashMap<String, Dest>();
	/** The plain settings, keyed by the request name without set, plus "/name" when named. */
	private final Map<String, Object> props = new HashMap<String, Object>();
	/** The lines this thread is passing on, so that a route loop ends. */
	private final ThreadLocal<Set<String>> passing = new ThreadLocal<Set<String>>() {
		@Override
		protected Set<String> initialValue() {
			return new HashSet<String>();
		}
	};

	public LxiSyncCard(Chassis chassis) {
		this.chassis = chassis;
		reset();
		chassis.addLineListener(this);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				runAlarms();
			}
		}, "Stand-in LXI alarms");
		t.setDaemon(true);
		t.start();
	}

	@Override public int pluginType() { return 0; }
	@Override public String model() { return "LXI-SYNC"; }
	@Override public String version() { return "1.0"; }
	@Override public void runStep(int header, int[] data) {}
	@Override public byte[] flashFile(String path) { return null; }

	/** Back to the defaults: alarms off and cleared, destinations off with no sources. */
	private synchronized void reset() {
		alarms.clear();
		for (String a : ROUTE_ALARMS)
			alarms.put(a, new Alarm());
		dests.clear();
		for (String d : ROUTE_DESTINATIONS)
			dests.put(d, new Dest());
		props.clear();
		notifyAll();
	}

	@Override
	public Object[] handle(Client.OperationTemplate template, Object[] args) throws Exception {
		if (!(template instanceof Lxisync.Req))
			return null;
		Lxisync.Req req = (Lxisync.Req) template;
		Object[] a = args == null ? new Object[0] : args;
		if (req == Lxisync.Req.pulseRouteDestination) {
			// pulsed outside the lock: the chassis calls the line listeners back
			String dest = find(ROUTE_DESTINATIONS, a[0]);
			if (dest == null)
				return status(LxisyncErrors.FWLXISYNC_E_INVALID_DESTINATION);
			chassis.pulse(dest);
			return status(0);
		}
		double now = chassis.time();
		synchronized (this) {
			return answer(req, a, now);
		}
	}

	private Object[] answer(Lxisync.Req req, Object[] a, double now) {
		switch (req) {
			case lxisyncNull:
				return status(0);
			case lxisyncReset:
				reset();
				return status(0);
			case getArmAlarmList: return status(0, join(ALARMS));
			case getArmSourceList: return status(0, join(SOURCES));
			case getTriggerAlarmList: return status(0, join(ALARMS));
			case getTriggerSourceList: return status(0, join(SOURCES));
			case getRouteAlarmList: return status(0, join(ROUTE_ALARMS));
			case getRouteDestinationList: return status(0, join(ROUTE_DESTINATIONS));
			case getRouteSourceList: return status(0, join(ROUTE_SOURCES));
			case getIOPortList: return status(0, join(IO_PORTS));
			case getSystemTime:
				return status(0, Math.floor(now), now - Math.floor(now));
			case disableAllArmAlarms: return disableAll("ArmAlarmEnabled/", ALARMS);
			case disableAllArmSources: return disableAll("ArmSourceEnabled/", SOURCES);
			case disableAllTriggerAlarms: return disableAll("TriggerAlarmEnabled/", ALARMS);
			case disableAllRouteAlarms:
				for (Alarm x : alarms.values())
					x.enabled = false;
				return status(0);
			case disableAllRouteDestinations:
				for (Dest d : dests.values())
					d.mode = OFF;
				return status(0);
			// The plain settings that LxiSyncCore sends.
			case setLanEventDomain: case setLxiWiredOrBias: case setDioPPSEnabled:
			case setArmCount: case setArmDelay:
			case setArmAlarmEnabled: case setArmAlarmPeriod: case setArmAlarmRepeatCount:
			case setArmAlarmTimeFraction: case setArmAlarmTimeSeconds:
			case setArmSourceDetection: case setArmSourceEnabled: case setArmSourceEventID: case setArmSourceFilter:
			case setTriggerCount:
			case setTriggerAlarmEnabled: case setTriggerAlarmPeriod: case setTriggerAlarmRepeatCount:
			case setTriggerAlarmTimeFraction: case setTriggerAlarmTimeSeconds:
			case setTriggerSourceDelay: case setTriggerSourceDetection: case setTriggerSourceEventID: case setTriggerSourceFilter:
			case setEventLogEnabled: case setEventLogOverflowMode:
			case setRouteSourceEventID: case setRouteSourceFilter:
				return property(req, a);
			default:
				break;
		}
		String op = req.name();
		if (op.startsWith("getRouteAlarm") || op.startsWith("setRouteAlarm"))
			return alarm(req, a, now);
		if (op.startsWith("getRouteDestination") || op.startsWith("setRouteDestination"))
			return destination(req, a);
		return null;
	}

	private Object[] alarm(Lxisync.Req req, Object[] a, double now) {
		String name = find(ROUTE_ALARMS, a[0]);
		if (name == null)
			return status(LxisyncErrors.FWLXISYNC_E_INVALID_ALARM);
		Alarm x = alarms.get(name);
		switch (req) {
			case getRouteAlarmTimeSeconds: return status(0, x.seconds);
			case getRouteAlarmTimeFraction: return status(0, x.fraction);
			case getRouteAlarmPeriod: return status(0, x.period);
			case getRouteAlarmRepeatCount: return status(0, x.count);
			case setRouteAlarmEnabled:
				x.enabled = (Boolean) a[1];
				break;
			case setRouteAlarmTimeSeconds: {
				double v = ((Number) a[1]).doubleValue();
				if (v < 0)
					return status(LxisyncErrors.FWLXISYNC_E_INVALID_TIME_SECONDS);
				x.seconds = v;
				break;
			}
			case setRouteAlarmTimeFraction: {
				double v = ((Number) a[1]).doubleValue();
				if (v < 0 || v >= 1)
					return status(LxisyncErrors.FWLXISYNC_E_INVALID_TIME_FRACTION);
				x.fraction = v;
				break;
			}
			case setRouteAlarmPeriod: {
				double v = ((Number) a[1]).doubleValue();
				if (v < 0)
					return status(LxisyncErrors.FWLXISYNC_E_INVALID_PERIOD);
				if (v > 0 && v < MIN_PERIOD)
					return status(LxisyncErrors.FWLXISYNC_E_PERIOD_TOO_SMALL_FOR_TRIGGERING);
				x.period = v;
				break;
			}
			case setRouteAlarmRepeatCount:
				x.count = (Integer) a[1];
				break;
			default:
				return null;
		}
		// Any change starts the schedule again from the alarm's time.
		x.next = 0;
		x.skipTo(now);
		notifyAll();
		return status(0);
	}

	private Object[] destination(Lxisync.Req req, Object[] a) {
		String name = find(ROUTE_DESTINATIONS, a[0]);
		if (name == null)
			return status(LxisyncErrors.FWLXISYNC_E_INVALID_DESTINATION);
		Dest d = dests.get(name);
		switch (req) {
			case getRouteDestinationSourcesList: return status(0, d.sources);
			case getRouteDestinationInvertedSourcesList: return status(0, d.inverted);
			case getRouteDestinationDestinationPath: return status(0, d.path);
			case getRouteDestinationDriveMode: return status(0, d.mode);
			case getRouteDestinationOrEnabled: return status(0, d.or);
			case setRouteDestinationSourcesList:
			case setRouteDestinationInvertedSourcesList: {
				String list = a[1] == null ? "" : (String) a[1];
				for (String s : items(list))
					if (find(ROUTE_SOURCES, s) == null && find(ROUTE_ALARMS, s) == null)
						return status(LxisyncErrors.VTEXLXISYNC_E_BAD_SOURCES_LIST);
				if (req == Lxisync.Req.setRouteDestinationSourcesList)
					d.sources = list;
				else
					d.inverted = list;
				return status(0);
			}
			case setRouteDestinationDestinationPath:
				d.path = a[1] == null ? "" : (String) a[1];
				return status(0);
			case setRouteDestinationDriveMode: {
				int m = (Integer) a[1];
				if (PlatformCore.valueOf(VTEXSystemEventDriveModeEnum.values(), m) == null)
					return status(LxisyncErrors.FWLXISYNC_E_INVALID_DRIVE_MODE);
				d.mode = m;
				return status(0);
			}
			case setRouteDestinationOrEnabled:
				d.or = (Boolean) a[1];
				return status(0);
			case setRouteDestinationSoftwareState:
				d.software = (Boolean) a[1];
				return status(0);
			default:
				return null;
		}
	}

	/**
	 * The plain settings: a set stores its last argument. The first argument of a named setting
	 * must name one of its alarms or sources.
	 */
	private Object[] property(Lxisync.Req req, Object[] a) {
		String key = req.name().substring(3);
		if (a.length > 1) {
			List<String> names = key.startsWith("ArmAlarm") || key.startsWith("TriggerAlarm") ? ALARMS
				: key.startsWith("ArmSource") || key.startsWith("TriggerSource") ? SOURCES
				: key.startsWith("RouteSource") ? ROUTE_SOURCES
				: null;
			String name = names == null ? null : find(names, a[0]);
			if (name == null)
				return status(key.contains("Alarm") ? LxisyncErrors.FWLXISYNC_E_INVALID_ALARM : LxisyncErrors.FWLXISYNC_E_INVALID_SOURCE);
			key += "/" + name;
		}
		props.put(key, a[a.length - 1]);
		return status(0);
	}

	private Object[] disableAll(String key, List<String> names) {
		for (String n : names)
			props.put(key + n, false);
		return status(0);
	}

	/** A pulse on a line: passes it on to the destinations routed from it. */
	@Override
	public void onPulse(String line) {
		String l = line.toUpperCase(Locale.ROOT);
		Set<String> seen = passing.get();
		if (!seen.add(l))
			return; // a route loop: this line is already being passed on
		try {
			List<String> to = new ArrayList<String>();
			synchronized (this) {
				for (Map.Entry<String, Dest> e : dests.entrySet())
					if (e.getValue().routes(l))
						to.add(e.getKey());
			}
			for (String d : to)
				chassis.pulse(d);
		} finally {
			seen.remove(l);
		}
	}

	/** Fires the enabled alarms on their schedule; each firing is a pulse of the alarm's name. */
	private void runAlarms() {
		try {
			while (true) {
				synchronized (this) {
					while (!anyPending())
						wait();
				}
				double now = chassis.time();
				List<String> due = new ArrayList<String>();
				double wait = 1.0;
				synchronized (this) {
					for (Map.Entry<String, Alarm> e : alarms.entrySet()) {
						Alarm x = e.getValue();
						if (!x.pending())
							continue;
						if (x.at(x.next) <= now) {
							due.add(e.getKey());
							x.next++;
							x.skipTo(now);
						}
						if (x.pending())
							wait = Math.min(wait, x.at(x.next) - now);
					}
					if (due.isEmpty() && wait > 0)
						wait(Math.max(1, (long) Math.ceil(wait * 1000)));
				}
				for (String name : due)
					chassis.pulse(name);
			}
		} catch (InterruptedException e) {
			// The stand-in is going away.
		}
	}

	private boolean anyPending() {
		for (Alarm x : alarms.values())
			if (x.pending())
				return true;
		return false;
	}

	private static Object[] status(int status, Object... values) {
		Object[] r = new Object[values.length + 1];
		r[0] = status;
		System.arraycopy(values, 0, r, 1, values.length);
		return r;
	}

	/** The name in the list that {@code name} names, ignoring case, or null. */
	private static String find(List<String> list, Object name) {
		if (!(name instanceof String))
			return null;
		for (String s : list)
			if (s.equalsIgnoreCase(((String) name).trim()))
				return s;
		return null;
	}

	private static List<String> items(String list) {
		List<String> r = new ArrayList<String>();
		if (list.trim().isEmpty())
			return r;
		for (String s : list.split(","))
			r.add(s.trim());
		return r;
	}

	private static boolean contains(String list, String line) {
		for (String s : items(list))
			if (s.equalsIgnoreCase(line))
				return true;
		return false;
	}

	private static String join(List<String> list) {
		StringBuilder b = new StringBuilder();
		for (String s : list)
			b.append(b.length() > 0 ? "," : "").append(s);
		return b.toString();
	}

	/** The lines 0..7 of each prefix, e.g. LXI0..LXI7. */
	private static List<String> names(String... prefixes) {
		List<String> r = new ArrayList<String>();
		for (String p : prefixes)
			for (int i = 0; i < 8; i++)
				r.add(p + i);
		return r;
	}
}
