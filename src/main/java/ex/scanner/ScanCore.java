/*
 * Each static helper sends one scan request to one slot through Client.opSendRecv and waits for
 * the matching response, without reading anything from it. Triggers reads six trigger assignments
 * from every slot in a collection and requires them all to agree, throwing
 * InconsistentStateException when they don't. Status reads one slot's scan status into public
 * fields. Because InconsistentStateException extends IOException, callers catch protocol failures
 * and trigger disagreement in one place.
 */
package ex.scanner;

import ex.Client;
import ex.Slot;
import ex.platform.PlatformCore;
import ex.spec.Common;
import ex.spec.CommonConstants;

import java.io.IOException;
import java.util.Collection;

public class ScanCore
{
	/**
	 * Extends IOException so it passes through the same throws clauses and handlers as
	 * communication failures.
	 */
	public static class InconsistentStateException extends IOException
	{
		public static final long serialVersionUID = -1L;
		public InconsistentStateException(String message) {
			super(message);
		}
	}
	
	/**
	 * The whole data array is passed as the single argument of the scanAdd request.
	 */
	public static void scanAdd(Client client, int slot, int data[]) throws IOException
	{
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.scanAdd, data )},
				new Client.Operation[] {
				Client.opCreate(Common.Resp.scanAdd)
		});
	}

	public static void scanClear(Client client, int slot) throws IOException
	{
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.scanClear)
		}, new Client.Operation[] {
				Client.opCreate(Common.Resp.scanClear)
		});
	}
	
	/**
	 * The four values are sent in this order: repeat count, delay seconds, delay nanoseconds and
	 * trigger mask.
	 */
	public static void scanInitiate(Client client, int slot, int repeatCount, int delaySec, int delayNsec, int triggerMask) throws IOException
	{
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.scanInit, repeatCount, delaySec, delayNsec, triggerMask)
			}, new Client.Operation[] {
				Client.opCreate(Common.Resp.scanInit)
		});
	}
	
	public static void scanAbort(Client client, int slot) throws IOException
	{
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.scanAbort),
		}, new Client.Operation[] {
				Client.opCreate(Common.Resp.scanAbort)
		});
	}
	
	public static void scanSendSoftTrigger(Client client, int slot) throws IOException
	{
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.scanSendSoftTrigger)
			}, new Client.Operation[] {
				Client.opCreate(Common.Resp.scanSendSoftTrigger)
		});
	}
	
	/**
	 * The enums are sent as their integer codes, along with the high flag as a boolean.
	 */
	public static void scanSetTrigger(Client client, int slot, CommonConstants.ScanWhichEnum which, CommonConstants.ScanTriggerEnum value, boolean high) throws IOException
	{
		client.opSendRecv(slot, new Client.Operation[] {
				Client.opCreate(Common.Req.scanSetTrigger, which.intValue(), value.intValue(), high)
			}, new Client.Operation[] {
				Client.opCreate(Common.Resp.scanSetTrigger)
		});
	}
	
	/**
	 * Each field stays null until get() finds an enum constant whose code matches the response.
	 */
	public static class Triggers
	{
		public CommonConstants.ScanTriggerEnum initIn = null;
		public CommonConstants.ScanTriggerEnum completeOut = null;
		public CommonConstants.ScanTriggerEnum primaryIn = null;
		public CommonConstants.ScanTriggerEnum primaryOut = null;
		public CommonConstants.ScanTriggerEnum secondaryIn = null;
		public CommonConstants.ScanTriggerEnum secondaryOut = null;
		/**
		 * Static, so these arrays are shared by all Triggers instances. Index i of opRecv receives
		 * the response to opSend[i], in the order InitIn, CompleteOut, PrimaryIn, PrimaryOut,
		 * SecondaryIn, SecondaryOut. Each opSendRecv refills them, so responses must be read
		 * before the next call.
		 */
		private static Client.Operation opSend[] = {
				Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichInitIn.intValue()),
				Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichCompleteOut.intValue()),
				Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichPrimaryIn.intValue()),
				Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichPrimaryOut.intValue()),
				Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichSecondaryIn.intValue()),
				Client.opCreate(Common.Req.scanGetTrigger, CommonConstants.ScanWhichEnum.ScanWhichSecondaryOut.intValue()),
		};
		private static Client.Operation opRecv[] = {
				Client.opCreate(Common.Resp.scanGetTrigger),
				Client.opCreate(Common.Resp.scanGetTrigger),
				Client.opCreate(Common.Resp.scanGetTrigger),
				Client.opCreate(Common.Resp.scanGetTrigger),
				Client.opCreate(Common.Resp.scanGetTrigger),
				Client.opCreate(Common.Resp.scanGetTrigger),
		};
		
		/**
		 * The first slot sets the fields; every later slot is compared against them. A code with
		 * no matching enum constant leaves that field as it was, which is null on a fresh
		 * instance. A later slot then fails on that null field or on any differing code, and the
		 * exception names the first mismatch in the fixed order. With an empty collection no
		 * request is sent. Example: slot 1 reports init-in code X and slot 2 reports Y, giving
		 * "Inconsistent Init In Trigger."
		 */
		public void get(Client client, Collection<Slot> slots) throws IOException {
			boolean first = true;
			for (Slot s : slots) {
				client.opSendRecv(s.getIndex(), opSend, opRecv);
				if (first) {
					for (CommonConstants.ScanTriggerEnum t : CommonConstants.ScanTriggerEnum.values()) {
						// Each response code is checked against every enum constant, so the order
						// of these six tests does not change the result.
						if (t.intValue() == (Integer) opRecv[0].getArg(Common.Resp.scanGetTrigger_trigger))
							initIn = t;
						if (t.intValue() == (Integer) opRecv[2].getArg(Common.Resp.scanGetTrigger_trigger))
							primaryIn = t;
						if (t.intValue() == (Integer) opRecv[4].getArg(Common.Resp.scanGetTrigger_trigger))
							secondaryIn = t;
						if (t.intValue() == (Integer) opRecv[1].getArg(Common.Resp.scanGetTrigger_trigger))
							completeOut = t;
						if (t.intValue() == (Integer) opRecv[3].getArg(Common.Resp.scanGetTrigger_trigger))
							primaryOut = t;
						if (t.intValue() == (Integer) opRecv[5].getArg(Common.Resp.scanGetTrigger_trigger))
							secondaryOut = t;
					}
					first = false;
				} else {
					// The boxed argument is compared with an int, so it is unboxed and compared by
					// value, not by reference.
					if (initIn != null && ((Integer) opRecv[0].getArg(Common.Resp.scanGetTrigger_trigger)) == initIn.intValue()) {
						if (completeOut != null && ((Integer) opRecv[1].getArg(Common.Resp.scanGetTrigger_trigger)) == completeOut.intValue()) {
							if (primaryIn != null && ((Integer) opRecv[2].getArg(Common.Resp.scanGetTrigger_trigger)) == primaryIn.intValue()) {
								if (primaryOut != null && ((Integer) opRecv[3].getArg(Common.Resp.scanGetTrigger_trigger)) == primaryOut.intValue()) {
									if (secondaryIn != null && ((Integer) opRecv[4].getArg(Common.Resp.scanGetTrigger_trigger)) == secondaryIn.intValue()) {
										if (secondaryOut != null && ((Integer) opRecv[5].getArg(Common.Resp.scanGetTrigger_trigger)) == secondaryOut.intValue())
											continue;
										else
											throw new ScanCore.InconsistentStateException("Inconsistent Secondary Out Trigger.");
									} else {
										throw new ScanCore.InconsistentStateException("Inconsistent Secondary In Trigger.");
									}
								} else {
									throw new ScanCore.InconsistentStateException("Inconsistent Primary Out Trigger.");
								}
							} else {
								throw new ScanCore.InconsistentStateException("Inconsistent Primary In Trigger.");
							}
						} else {
							throw new ScanCore.InconsistentStateException("Inconsistent Complete Out Trigger.");
						}
					} else {
						throw new ScanCore.InconsistentStateException("Inconsistent Init In Trigger.");
					}
				}
			}
		}
	}
	
	/**
	 * Each instance has its own request and response operations; each get() overwrites every field
	 * with the slot's latest status.
	 */
	public static class Status
	{
		public boolean active = false;
		public Common.ScanState state = Common.ScanState.ScanStateNull;
		public int step = 0;
		public int iteration = 0;
		public int error = 0;
		public int errorState = 0;
		private Client.Operation opSend[] = {
				Client.opCreate(Common.Req.scanStatus)
		};
		private Client.Operation resp = Client.opCreate(Common.Resp.scanStatus);
		
		public void get(Client client, int slot) throws IOException {
			client.opSendRecv(slot, opSend, new Client.Operation[] { resp });
			active = (Boolean) resp.getArg(Common.Resp.scanStatus_active);
			// Converts the state code to a Common.ScanState constant through PlatformCore.valueOf.
			state = (Common.ScanState) PlatformCore.valueOf(Common.ScanState.values(), (Integer) resp.getArg(Common.Resp.scanStatus_state));
			step = (Integer) resp.getArg(Common.Resp.scanStatus_step);
			iteration = (Integer) resp.getArg(Common.Resp.scanStatus_iteration);
			error = (Integer) resp.getArg(Common.Resp.scanStatus_error);
			errorState = (Integer) resp.getArg(Common.Resp.scanStatus_errorState);
		}
	}
}
