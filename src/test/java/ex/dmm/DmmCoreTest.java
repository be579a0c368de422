package ex.dmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import ex.Client;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmErrors;
import ex.stub.Instrument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DmmCore against the stand-in instrument (switch in slot 1, DMM in slot 2).
 */
public class DmmCoreTest
{
	private static final int DMM = 2;

	private Instrument instrument;
	private Client client;

	@Before
	public void connect() throws IOException {
		instrument = Instrument.start(0);
		client = new Client();
		client.open("127.0.0.1:" + instrument.getPort());
	}

	@After
	public void disconnect() {
		client.close();
		instrument.close();
	}

	private interface Call {
		void run() throws IOException;
	}

	private static void assertRefused(int status, Call call) throws IOException {
		try {
			call.run();
			fail("expected status " + Integer.toHexString(status));
		} catch (Client.RetvalException e) {
			assertEquals(status, e.getRetval());
		}
	}

	/** The settings of stored configuration i, and its name in {@code name[0]}. */
	private JSONObject config(int i, String[] name) throws IOException {
		JSONObject o = new JSONObject(DmmCore.getJsonConfigs(client, DMM).get(i));
		name[0] = JSONObject.getNames(o)[0];
		return o.getJSONObject(name[0]);
	}

	@Test
	public void configurationNameRules() throws IOException {
		DmmCore.saveConfiguration(client, DMM, "Volts_1-a");
		assertRefused(DmmErrors.FWDMM_E_CONFIGURATION_NAME_EXISTS, () -> DmmCore.saveConfiguration(client, DMM, "Volts_1-a"));
		assertRefused(0x80028071, () -> DmmCore.saveConfiguration(client, DMM, "bad name"));
		assertRefused(0x80028071, () -> DmmCore.saveConfiguration(client, DMM, "Ohm!"));
		assertRefused(DmmErrors.FWDMM_E_CONFIGURATION_NOT_FOUND, () -> DmmCore.loadConfiguration(client, DMM, "Missing"));
		assertRefused(DmmErrors.FWDMM_E_CONFIGURATION_NOT_FOUND, () -> DmmCore.deleteConfiguration(client, DMM, "Missing"));
		assertEquals(1, DmmCore.getJsonConfigs(client, DMM).size());
	}

	@Test
	public void savedConfigurationsComeBackAsJson() throws Exception {
		DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunction2WireResistance);
		DmmCore.setRange(client, DMM, VTEXDmmRangeEnum.VTEXDmmRange1kOhm);
		DmmCore.setGain(client, DMM, 2.5);
		DmmCore.setTriggerCount(client, DMM, 3);
		DmmCore.saveConfiguration(client, DMM, "R1");
		DmmCore.setFunction(client, DMM, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
		DmmCore.saveConfiguration(client, DMM, "V1");
		// Loading R1 brings its settings back as the current ones.
		DmmCore.loadConfiguration(client, DMM, "R1");
		DmmCore.saveConfiguration(client, DMM, "R2");

		String[] name = new String[1];
		assertEquals(3, DmmCore.getJsonConfigs(client, DMM).size());
		JSONObject r1 = config(0, name);
		assertEquals("R1", name[0]);
		assertEquals("2-Wire Resistance", r1.getString("Function"));
		assertEquals("1 kOhm", r1.getString("Range"));
		assertEquals(2.5, r1.getDouble("Gain"), 0.0);
		assertEquals(3, r1.get("Trigger Count"));
		assertEquals("DC Volts", config(1, name).getString("Function"));
		assertEquals("V1", name[0]);
		JSONObject r2 = config(2, name);
		assertEquals("R2", name[0]);
		assertEquals(r1.toMap(), r2.toMap());

		// A configuration deleted and saved again (as the manager edits one) keeps its place.
		DmmCore.loadConfiguration(client, DMM, "R1");
		DmmCore.setOffset(client, DMM, 0.25);
		DmmCore.deleteConfiguration(client, DMM, "R1");
		DmmCore.saveConfiguration(client, DMM, "R1");
		assertEquals(0.25, config(0, name).getDouble("Offset"), 0.0);
		assertEquals("R1", name[0]);
	}

	@Test
	public void digitsAndApertureAgree() throws IOException {
		List<DigitsEnumInterface> all = new ArrayList<DigitsEnumInterface>();
		all.addAll(Arrays.asList(DmmCore.DigitsEnumA.values()));
		all.addAll(Arrays.asList(DmmCore.DigitsEnumB.values()));
		String[] name = new String[1];
		for (double powerLine : new double[] { 50.0, 60.0 }) {
			DmmCore.setPowerLine(client, DMM, powerLine);
			for (DigitsEnumInterface d : all) {
				double aperture = DmmCore.setDigits(client, DMM, d, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
				DmmCore.saveConfiguration(client, DMM, "D");
				JSONObject c = config(0, name);
				DmmCore.deleteConfiguration(client, DMM, "D");
				assertEquals(aperture, c.getDouble("Aperture Time"), 0.0);
				assertSame(d, d.calculate(c.getDouble("Aperture Time"), c.getDouble("Power Line Frequency"), null));
			}
		}
	}
}
