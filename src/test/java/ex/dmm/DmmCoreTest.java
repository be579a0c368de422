/*
 * For each power line frequency, 50 and then 60, and each constant of both digits enums, sets
 * those digits for DC volts on the DMM in slot 2. It reads back the aperture time and power line
 * frequency the instrument holds, and checks that calculate maps them to the same constant.
 */
package ex.dmm;

import static org.junit.Assert.assertSame;

import ex.SwingTestSupport;
import ex.dmm.DmmCore.DigitsEnumInterface;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * DmmCore against the stand-in instrument (switch in slot 1, DMM in slot 2).
 */
public class DmmCoreTest extends SwingTestSupport.InstrumentTest
{
	private static final int DMM = 2;

	@Test
	public void digitsAndApertureAgree() throws IOException {
		List<DigitsEnumInterface> all = new ArrayList<DigitsEnumInterface>();
		all.addAll(Arrays.asList(DmmCore.DigitsEnumA.values()));
		all.addAll(Arrays.asList(DmmCore.DigitsEnumB.values()));
		for (double powerLine : new double[] { 50.0, 60.0 }) {
			DmmCore.setPowerLine(client, DMM, powerLine);
			for (DigitsEnumInterface d : all) {
				DmmCore.setDigits(client, DMM, d, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
				// The settings the instrument holds, read back through a stored configuration.
				DmmCore.saveConfiguration(client, DMM, "D");
				// get(0) is the configuration "D" only because each pass deletes it again before
				// the next pass saves it.
				JSONObject o = new JSONObject(DmmCore.getJsonConfigs(client, DMM).get(0));
				JSONObject c = o.getJSONObject("D");
				DmmCore.deleteConfiguration(client, DMM, "D");
				assertSame(d, d.calculate(c.getDouble("Aperture Time"), c.getDouble("Power Line Frequency"), null));
			}
		}
	}
}
