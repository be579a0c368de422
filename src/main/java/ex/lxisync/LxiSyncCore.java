/*
 * Wraps each LXI sync command in a one-request, one-response exchange with a given slot through
 * Client.opSendRecv, passing arguments straight into the request operation and reading nothing
 * back. Enum arguments travel as their intValue(), and booleans, bytes, ints, doubles and strings
 * pass unchanged. The nested classes batch many requests into a single exchange and read results
 * from the response operations after the call. Lists fetches eight name lists, and AlarmSettings
 * reads four values of one route alarm. Destinations must be given names through setDests before
 * get or set, and its map must hold an entry for every name before set.
 */
package ex.lxisync;

import ex.Client;
import ex.Slot;
import ex.Slot.Type;
import ex.spec.Lxisync;
import ex.spec.LxisyncConstants.VTEXSystemArmSourceDetectionEnum;
import ex.spec.LxisyncConstants.VTEXSystemEventDriveModeEnum;
import ex.spec.LxisyncConstants.VTEXSystemEventLogOverflowEnum;
import ex.spec.LxisyncConstants.VTEXSystemTriggerSourceDetectionEnum;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static ex.Client.opCreate;

/**
 * Stateless holder of static command wrappers; every method sends a request array and a matching
 * response array of equal length and order, so adding a command means pairing its Req and Resp
 * constants the same way.
 */
public class LxiSyncCore {
	/**
	 * Probes the slot with the null request; the returned type never varies, so the only
	 * information is whether the exchange completes without throwing IOException.
	 */
	public static Type query( Client client, int slot ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.lxisyncNull) },
			new Client.Operation[] { opCreate(Lxisync.Resp.lxisyncNull) }
		);
		return Slot.Type.LxiSync;
	}
	
	// misc commands
	public static void reset( Client client, int slot ) throws IOException {
		// Sends a reset with no arguments; nothing is read from the response operation.
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.lxisyncReset) },
			new Client.Operation[] { opCreate(Lxisync.Resp.lxisyncReset) }
		);
	}
	/**
	 * The domain byte is placed in the request as given, with no range check here.
	 */
	public static void setDomain( Client client, int slot, byte domain ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setLanEventDomain, domain) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setLanEventDomain) }
		);
	}
	/**
	 * The mask byte is forwarded unchanged, so any meaning of its bits is left to the receiving
	 * side.
	 */
	public static void setLxiWiredOrBias( Client client, int slot, byte mask ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setLxiWiredOrBias, mask) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setLxiWiredOrBias) }
		);
	}
	/**
	 * Takes the flag as a byte rather than a boolean and forwards it unchanged, unlike the boolean
	 * setters below.
	 */
	public static void setDioPPSEnabled( Client client, int slot, byte enabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setDioPPSEnabled, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setDioPPSEnabled) }
		);
	}
	
	// arm functions
	public static void setArmCount( Client client, int slot, int count ) throws IOException {
		// Arm settings follow one pattern: a global value, or a value keyed by an alarm or source
		// name string, sent in one exchange with no reply data used.
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmCount, count) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmCount) }
		);
	}
	/**
	 * The alarm name and flag are packed in that order, matching the request's argument layout.
	 */
	public static void setArmAlarmEnabled( Client client, int slot, String alarm, boolean enabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmAlarmEnabled, alarm, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmAlarmEnabled) }
		);
	}
	public static void setArmAlarmPeriod( Client client, int slot, String alarm, double period ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmAlarmPeriod, alarm, period) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmAlarmPeriod) }
		);
	}
	public static void setArmAlarmRepeatCount( Client client, int slot, String alarm, int count ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmAlarmRepeatCount, alarm, count) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmAlarmRepeatCount) }
		);
	}
	public static void setArmAlarmTimeFraction( Client client, int slot, String alarm, double fraction ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmAlarmTimeFraction, alarm, fraction) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmAlarmTimeFraction) }
		);
	}
	public static void setArmAlarmTimeSeconds( Client client, int slot, String alarm, double seconds ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmAlarmTimeSeconds, alarm, seconds) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmAlarmTimeSeconds) }
		);
	}
	public static void setArmDelay( Client client, int slot, double delay ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmDelay, delay) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmDelay) }
		);
	}
	/**
	 * The detection enum is converted with intValue() before sending, so a null detection throws
	 * NullPointerException before any exchange starts.
	 */
	public static void setArmSourceDetection( Client client, int slot, String source, VTEXSystemArmSourceDetectionEnum detection ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmSourceDetection, source, detection.intValue()) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmSourceDetection) }
		);
	}
	public static void setArmSourceEnabled( Client client, int slot, String source, boolean enabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmSourceEnabled, source, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmSourceEnabled) }
		);
	}
	public static void setArmSourceEventID( Client client, int slot, String source, String eventID ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmSourceEventID, source, eventID) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmSourceEventID) }
		);
	}
	public static void setArmSourceFilter( Client client, int slot, String source, String filter ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setArmSourceFilter, source, filter) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setArmSourceFilter) }
		);
	}
	/**
	 * Disables every arm alarm in one request, with no name argument.
	 */
	public static void disableAllArmAlarms( Client client, int slot ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.disableAllArmAlarms) },
			new Client.Operation[] { opCreate(Lxisync.Resp.disableAllArmAlarms) }
		);
	}
	public static void disableAllArmSources( Client client, int slot ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.disableAllArmSources) },
			new Client.Operation[] { opCreate(Lxisync.Resp.disableAllArmSources) }
		);
	}

	// trigger functions
	public static void setTriggerCount( Client client, int slot, int count ) throws IOException {
		// Trigger settings mirror the arm settings, keyed by alarm or source name.
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerCount, count) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerCount) }
		);
	}
	public static void setTriggerAlarmEnabled( Client client, int slot, String alarm, boolean enabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerAlarmEnabled, alarm, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerAlarmEnabled) }
		);
	}
	public static void setTriggerAlarmPeriod( Client client, int slot, String alarm, double period ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerAlarmPeriod, alarm, period) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerAlarmPeriod) }
		);
	}
	public static void setTriggerAlarmRepeatCount( Client client, int slot, String alarm, int count ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerAlarmRepeatCount, alarm, count) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerAlarmRepeatCount) }
		);
	}
	public static void setTriggerAlarmTimeFraction( Client client, int slot, String alarm, double fraction ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerAlarmTimeFraction, alarm, fraction) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerAlarmTimeFraction) }
		);
	}
	public static void setTriggerAlarmTimeSeconds( Client client, int slot, String alarm, double seconds ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerAlarmTimeSeconds, alarm, seconds) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerAlarmTimeSeconds) }
		);
	}
	/**
	 * Despite the method name, the request sent is the per-source trigger delay, so the source
	 * name selects which delay changes.
	 */
	public static void setTriggerDelay( Client client, int slot, String source, double delay ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerSourceDelay, source, delay) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerSourceDelay) }
		);
	}
	/**
	 * Sends the trigger detection enum as its intValue(); a null enum fails before sending.
	 */
	public static void setTriggerSourceDetection( Client client, int slot, String source, VTEXSystemTriggerSourceDetectionEnum detection ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerSourceDetection, source, detection.intValue()) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerSourceDetection) }
		);
	}
	public static void setTriggerSourceEventID( Client client, int slot, String source, String eventID ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerSourceEventID, source, eventID) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerSourceEventID) }
		);
	}
	public static void setTriggerSourceFilter( Client client, int slot, String source, String filter ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setTriggerSourceFilter, source, filter) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setTriggerSourceFilter) }
		);
	}
	public static void disableAllTriggerAlarms( Client client, int slot ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.disableAllTriggerAlarms) },
			new Client.Operation[] { opCreate(Lxisync.Resp.disableAllTriggerAlarms) }
		);
	}

	// event log functions
	public static void setEventLogEnabled( Client client, int slot, boolean enabled ) throws IOException {
		// Turns the event log on or off with a single boolean argument.
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setEventLogEnabled, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setEventLogEnabled) }
		);
	}
	/**
	 * The overflow mode is sent as its intValue(), so only values of the enum type can be chosen.
	 */
	public static void setEventLogOverflowMode( Client client, int slot, VTEXSystemEventLogOverflowEnum overflowMode ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setEventLogOverflowMode, overflowMode.intValue()) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setEventLogOverflowMode) }
		);
	}

	// route functions
	public static void setRouteSourceEventID( Client client, int slot, String source, String eventID ) throws IOException {
		// Route settings cover sources, alarms and destinations; each takes a name string followed
		// by the value.
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteSourceEventID, source, eventID) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteSourceEventID) }
		);
	}
	public static void setRouteSourceFilter( Client client, int slot, String source, String filter ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteSourceFilter, source, filter) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteSourceFilter) }
		);
	}
	public static void setRouteAlarmEnabled( Client client, int slot, String alarm, boolean enabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteAlarmEnabled, alarm, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteAlarmEnabled) }
		);
	}
	public static void setRouteAlarmPeriod( Client client, int slot, String alarm, double period ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteAlarmPeriod, alarm, period) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteAlarmPeriod) }
		);
	}
	public static void setRouteAlarmRepeatCount( Client client, int slot, String alarm, int count ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteAlarmRepeatCount, alarm, count) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteAlarmRepeatCount) }
		);
	}
	public static void setRouteAlarmTimeFraction( Client client, int slot, String alarm, double fraction ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteAlarmTimeFraction, alarm, fraction) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteAlarmTimeFraction) }
		);
	}
	public static void setRouteAlarmTimeSeconds( Client client, int slot, String alarm, double seconds ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteAlarmTimeSeconds, alarm, seconds) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteAlarmTimeSeconds) }
		);
	}
	public static void disableAllRouteAlarms( Client client, int slot ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.disableAllRouteAlarms) },
			new Client.Operation[] { opCreate(Lxisync.Resp.disableAllRouteAlarms) }
		);
	}
	/**
	 * The source list is sent as a single string, unparsed here; Lists.split shows such lists
	 * arrive comma-separated.
	 */
	public static void setRouteDestinationSourcesList( Client client, int slot, String destination, String sourceList ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteDestinationSourcesList, destination, sourceList) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteDestinationSourcesList) }
		);
	}
	public static void setRouteDestinationInvertedSourcesList( Client client, int slot, String destination, String invertedSourcesList ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteDestinationInvertedSourcesList, destination, invertedSourcesList) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteDestinationInvertedSourcesList) }
		);
	}
	public static void setRouteDestinationDestinationPath( Client client, int slot, String destination, String destinationPath ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteDestinationDestinationPath, destination, destinationPath) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteDestinationDestinationPath) }
		);
	}
	/**
	 * Drive mode is sent as intValue(); Destinations.Destination maps the integer back to the enum
	 * on read.
	 */
	public static void setRouteDestinationDriveMode( Client client, int slot, String destination, VTEXSystemEventDriveModeEnum driveMode ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteDestinationDriveMode, destination, driveMode.intValue()) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteDestinationDriveMode) }
		);
	}
	public static void setRouteDestinationOrEnabled( Client client, int slot, String destination, boolean orEnabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteDestinationOrEnabled, destination, orEnabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteDestinationOrEnabled) }
		);
	}
	/**
	 * Sets the destination's software state request with the boolean, not a separate enable flag.
	 */
	public static void setRouteDestination( Client client, int slot, String destination, boolean enabled ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.setRouteDestinationSoftwareState, destination, enabled) },
			new Client.Operation[] { opCreate(Lxisync.Resp.setRouteDestinationSoftwareState) }
		);
	}
	/**
	 * Pulses the named destination with no further argument.
	 */
	public static void pulseRouteDestination( Client client, int slot, String destination ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.pulseRouteDestination, destination) },
			new Client.Operation[] { opCreate(Lxisync.Resp.pulseRouteDestination) }
		);
	}
	public static void disableAllRouteDestinations( Client client, int slot ) throws IOException {
		client.opSendRecv(
			slot,
			new Client.Operation[] { opCreate(Lxisync.Req.disableAllRouteDestinations) },
			new Client.Operation[] { opCreate(Lxisync.Resp.disableAllRouteDestinations) }
		);
	}
	
	/**
	 * Collects the eight name lists (alarms, sources, destinations, IO ports) in one exchange;
	 * every public array stays null until get succeeds.
	 */
	public static class Lists {
		public String[] armAlarms = null;
		public String[] armSources = null;
		public String[] triggerAlarms = null;
		public String[] triggerSources = null;
		public String[] routeAlarms = null;
		public String[] routeDestinations = null;
		public String[] routeSources = null;
		public String[] ioPorts = null;
		
		/**
		 * Request operations are built once per instance and reused by every get; their order must
		 * match recvOps and the index reads in get.
		 */
		Client.Operation[] sendOps = {
			opCreate(Lxisync.Req.getArmAlarmList),
			opCreate(Lxisync.Req.getArmSourceList),
			opCreate(Lxisync.Req.getTriggerAlarmList),
			opCreate(Lxisync.Req.getTriggerSourceList),
			opCreate(Lxisync.Req.getRouteAlarmList),
			opCreate(Lxisync.Req.getRouteDestinationList),
			opCreate(Lxisync.Req.getRouteSourceList),
			opCreate(Lxisync.Req.getIOPortList),
		};
		/**
		 * Response operations are also reused, so each get overwrites the values they carried from
		 * the previous call.
		 */
		Client.Operation[] recvOps = {
			opCreate(Lxisync.Resp.getArmAlarmList),
			opCreate(Lxisync.Resp.getArmSourceList),
			opCreate(Lxisync.Resp.getTriggerAlarmList),
			opCreate(Lxisync.Resp.getTriggerSourceList),
			opCreate(Lxisync.Resp.getRouteAlarmList),
			opCreate(Lxisync.Resp.getRouteDestinationList),
			opCreate(Lxisync.Resp.getRouteSourceList),
			opCreate(Lxisync.Resp.getIOPortList),
		};
		
		/**
		 * Sends all eight list requests in one exchange, then reads each list from the response at
		 * the same index, e.g. index 5 holds the route destination list.
		 */
		public void get( Client client, int slot ) throws IOException {
			client.opSendRecv(slot, sendOps, recvOps);
			
			// Each response argument is split on commas, so "A,B" becomes {"A", "B"}.
			armAlarms = split(recvOps[0].getArg(Lxisync.Resp.getArmAlarmList_list));
			armSources = split(recvOps[1].getArg(Lxisync.Resp.getArmSourceList_list));
			triggerAlarms = split(recvOps[2].getArg(Lxisync.Resp.getTriggerAlarmList_list));
			triggerSources = split(recvOps[3].getArg(Lxisync.Resp.getTriggerSourceList_list));
			routeAlarms = split(recvOps[4].getArg(Lxisync.Resp.getRouteAlarmList_list));
			routeDestinations = split(recvOps[5].getArg(Lxisync.Resp.getRouteDestinationList_list));
			routeSources = split(recvOps[6].getArg(Lxisync.Resp.getRouteSourceList_list));
			ioPorts = split(recvOps[7].getArg(Lxisync.Resp.getIOPortList_list));
		}
		
		/**
		 * A null argument yields an empty array rather than null; any non-null argument must be a
		 * String or the cast throws ClassCastException.
		 */
		private static String[] split( Object object ) {
			String[] empty = new String[] {};
			return ((object == null) ? empty : ((String)object).split(","));
		}
	}
	
	/**
	 * Reads and writes all settings of a chosen set of route destinations in batched exchanges,
	 * caching the operation arrays between calls.
	 */
	public static class Destinations {
		/**
		 * An inner (non-static) class, so instances need an enclosing Destinations; holds the five
		 * settings of one destination.
		 */
		public class Destination {
			public String destinationPath;
			public VTEXSystemEventDriveModeEnum driveMode;
			public String invertedSourcesList;
			public boolean orEnabled;
			public String sourcesList;
			
			/**
			 * Converts the integer drive mode by scanning every enum value; an integer that
			 * matches none leaves it at VTEXSystemEventDriveModeOff.
			 */
			public Destination( String destinationPath, int driveMode, String invertedSourcesList, boolean orEnabled, String sourcesList ) {
				this.destinationPath = destinationPath;
				this.driveMode = VTEXSystemEventDriveModeEnum.VTEXSystemEventDriveModeOff;
				for (VTEXSystemEventDriveModeEnum mode : VTEXSystemEventDriveModeEnum.values()) {
					if (driveMode == mode.intValue()) {
						this.driveMode = mode;
					}
				}
				this.invertedSourcesList = invertedSourcesList;
				this.orEnabled = orEnabled;
				this.sourcesList = sourcesList;
			}
		}
		
		/**
		 * Keyed by destination name; get fills it, and set reads from it for every name in dests.
		 */
		public Map<String, Destination> destinations = null;
		/**
		 * Cached get operations; valid only for the current dests, so setDests clears them.
		 */
		private Client.Operation[] sendGetOps = null;
		private Client.Operation[] recvGetOps = null;
		/**
		 * Request set operations embed current values, so set rebuilds them each time.
		 */
		private Client.Operation[] sendSetOps = null;
		private Client.Operation[] recvSetOps = null;
		/**
		 * Destination names in request order; null until setDests, and get or set before then
		 * throws NullPointerException.
		 */
		private String[] dests = null;
		
		public Destinations() {
			destinations = new HashMap<String,Destination>();
		}
		
		/**
		 * Replaces the names, empties the map and drops the cached get and response-set arrays so
		 * they are rebuilt for the new names; sendSetOps is left alone because set discards it on
		 * every call.
		 */
		public void setDests( String[] dests ) {
			this.dests = dests;
			this.destinations = new HashMap<String,Destination>();
			this.sendGetOps = null;
			this.recvGetOps = null;
			this.recvSetOps = null;
		}
		
		/**
		 * Returns 0 before setDests is called.
		 */
		public int size() {
			return ((dests != null) ? dests.length : 0);
		}
		
		/**
		 * Uses five operations per destination, so destination k sits at indices 5k to 5k+4; with
		 * dests {"A","B"}, ten operations run and B's drive mode is at index 6.
		 */
		public void get( Client client, int slot ) throws IOException {
			client.opSendRecv(slot, getSendGetOps(), getRecvGetOps());
			
			Client.Operation[] ops = getRecvGetOps();
			int i = 0;
			for (String dest : dests) {
				String destinationPath = (String)ops[i + 0].getArg(Lxisync.Resp.getRouteDestinationDestinationPath_path);
				// Unboxing casts: a missing Integer or Boolean argument throws
				// NullPointerException here.
				int driveMode = (Integer)ops[i + 1].getArg(Lxisync.Resp.getRouteDestinationDriveMode_mode);
				String invertedSourcesList = (String)ops[i + 2].getArg(Lxisync.Resp.getRouteDestinationInvertedSourcesList_list);
				boolean orEnabled = (Boolean)ops[i + 3].getArg(Lxisync.Resp.getRouteDestinationOrEnabled_enabled);
				String sourcesList = (String)ops[i + 4].getArg(Lxisync.Resp.getRouteDestinationSourcesList_list);
				
				// Replaces any entry from an earlier get, leaving entries of names no longer in
				// dests untouched only if setDests was not called.
				destinations.put(dest, new Destination(destinationPath, driveMode, invertedSourcesList, orEnabled, sourcesList));
				i += 5;
			}
		}
		
		/**
		 * Clearing sendSetOps forces the request array to be rebuilt from the current map values,
		 * so edits to Destination fields since the last set are sent.
		 */
		public void set( Client client, int slot ) throws IOException {
			sendSetOps = null;
			client.opSendRecv(slot, getSendSetOps(), getRecvSetOps());
		}
		
		/**
		 * Builds the get requests lazily; they depend only on the names, so one build serves every
		 * get until setDests.
		 */
		private Client.Operation[] getSendGetOps() {
			if (sendGetOps == null) {
				sendGetOps = new Client.Operation[dests.length * 5];
				int i = 0;
				for (String dest : dests) {
					sendGetOps[i + 0] = opCreate(Lxisync.Req.getRouteDestinationDestinationPath, dest);
					sendGetOps[i + 1] = opCreate(Lxisync.Req.getRouteDestinationDriveMode, dest);
					sendGetOps[i + 2] = opCreate(Lxisync.Req.getRouteDestinationInvertedSourcesList, dest);
					sendGetOps[i + 3] = opCreate(Lxisync.Req.getRouteDestinationOrEnabled, dest);
					sendGetOps[i + 4] = opCreate(Lxisync.Req.getRouteDestinationSourcesList, dest);
					i += 5;
				}
			}
			return sendGetOps;
		}
		/**
		 * Response slots hold no per-name data, but one group of five is still created per name so
		 * lengths match the requests.
		 */
		private Client.Operation[] getRecvGetOps() {
			if (recvGetOps == null) {
				recvGetOps = new Client.Operation[dests.length * 5];
				int i = 0;
				for (String dest : dests) {
					recvGetOps[i + 0] = opCreate(Lxisync.Resp.getRouteDestinationDestinationPath);
					recvGetOps[i + 1] = opCreate(Lxisync.Resp.getRouteDestinationDriveMode);
					recvGetOps[i + 2] = opCreate(Lxisync.Resp.getRouteDestinationInvertedSourcesList);
					recvGetOps[i + 3] = opCreate(Lxisync.Resp.getRouteDestinationOrEnabled);
					recvGetOps[i + 4] = opCreate(Lxisync.Resp.getRouteDestinationSourcesList);
					i += 5;
				}
			}
			return recvGetOps;
		}
		
		
		/**
		 * Six operations per destination: path, drive mode, source list, inverted list, OR flag,
		 * then source list again; destination k uses indices 6k to 6k+5, so with two names the
		 * second name's drive mode is at index 7.
		 */
		private Client.Operation[] getSendSetOps() {
			if (sendSetOps == null) {
				sendSetOps = new Client.Operation[dests.length * 6];
				int i = 0;
				for (String dest : dests) {
					// Every name in dests must have a map entry, or destinations.get returns null
					// and the field access throws NullPointerException.
					sendSetOps[i + 0] = opCreate(Lxisync.Req.setRouteDestinationDestinationPath, dest, destinations.get(dest).destinationPath);
					sendSetOps[i + 1] = opCreate(Lxisync.Req.setRouteDestinationDriveMode, dest, destinations.get(dest).driveMode.intValue());
					// The source list is sent first with an empty string and last with the stored
					// list, so the stored list is the value left after the batch.
					sendSetOps[i + 2] = opCreate(Lxisync.Req.setRouteDestinationSourcesList, dest, "");
					sendSetOps[i + 3] = opCreate(Lxisync.Req.setRouteDestinationInvertedSourcesList, dest, destinations.get(dest).invertedSourcesList);
					sendSetOps[i + 4] = opCreate(Lxisync.Req.setRouteDestinationOrEnabled, dest, destinations.get(dest).orEnabled);
					sendSetOps[i + 5] = opCreate(Lxisync.Req.setRouteDestinationSourcesList, dest, destinations.get(dest).sourcesList);
					i += 6;
				}
			}
			return sendSetOps;
		}
		/**
		 * Mirrors the six request positions per destination; cached because it carries no values.
		 */
		private Client.Operation[] getRecvSetOps() {
			if (recvSetOps == null) {
				recvSetOps = new Client.Operation[dests.length * 6];
				int i = 0;
				for (String dest : dests) {
					recvSetOps[i + 0] = opCreate(Lxisync.Resp.setRouteDestinationDestinationPath);
					recvSetOps[i + 1] = opCreate(Lxisync.Resp.setRouteDestinationDriveMode);
					recvSetOps[i + 2] = opCreate(Lxisync.Resp.setRouteDestinationSourcesList);
					recvSetOps[i + 3] = opCreate(Lxisync.Resp.setRouteDestinationInvertedSourcesList);
					recvSetOps[i + 4] = opCreate(Lxisync.Resp.setRouteDestinationOrEnabled);
					recvSetOps[i + 5] = opCreate(Lxisync.Resp.setRouteDestinationSourcesList);
					i += 6;
				}
			}
			return recvSetOps;
		}
	}
	
	/**
	 * Reads the time seconds, time fraction, period and repeat count of one named route alarm in a
	 * single exchange; it only reads and never sends values back.
	 */
	public static class AlarmSettings {
		public String name;
		public double seconds;
		public double fraction;
		public double period;
		public int count;
		
		/**
		 * Calls setName so the request operations exist before any get.
		 */
		public AlarmSettings( String name ) {
			setName(name);
		}
		
		/**
		 * Rebuilds the request operations because each one embeds the alarm name; assigning name
		 * directly would leave requests for the old name.
		 */
		public void setName( String name ) {
			this.name = name;
			this.getReqOps = new Client.Operation[] {
				opCreate(Lxisync.Req.getRouteAlarmTimeSeconds, name),
				opCreate(Lxisync.Req.getRouteAlarmTimeFraction, name),
				opCreate(Lxisync.Req.getRouteAlarmPeriod, name),
				opCreate(Lxisync.Req.getRouteAlarmRepeatCount, name)
			};
		}
		
		/**
		 * Field initializers run before the constructor body, so this null is replaced by setName
		 * during construction despite appearing later in the source.
		 */
		private Client.Operation[] getReqOps = null;
		/**
		 * Response operations carry no name, so one array serves every name and is overwritten on
		 * each get.
		 */
		private Client.Operation[] getRecvOps = {
			opCreate(Lxisync.Resp.getRouteAlarmTimeSeconds),
			opCreate(Lxisync.Resp.getRouteAlarmTimeFraction),
			opCreate(Lxisync.Resp.getRouteAlarmPeriod),
			opCreate(Lxisync.Resp.getRouteAlarmRepeatCount)
		};
		
		/**
		 * Reads the values by index in request order: 0 seconds, 1 fraction, 2 period, 3 repeat
		 * count.
		 */
		public void get( Client client, int slot ) throws IOException {
			client.opSendRecv(slot, getReqOps, getRecvOps);
			
			// The Double and Integer casts unbox, so a missing argument throws
			// NullPointerException and leaves the later fields unchanged.
			seconds = (Double)getRecvOps[0].getArg(Lxisync.Resp.getRouteAlarmTimeSeconds_seconds);
			fraction = (Double)getRecvOps[1].getArg(Lxisync.Resp.getRouteAlarmTimeFraction_fraction);
			period = (Double)getRecvOps[2].getArg(Lxisync.Resp.getRouteAlarmPeriod_period);
			count = (Integer)getRecvOps[3].getArg(Lxisync.Resp.getRouteAlarmRepeatCount_count);
		}
	}
}
