/*
 * Reads the R.txt that aapt wrote and checks that each plain int resource id it lists equals the
 * same field in each of the three R classes. The test fails if no line was checked.
 */
package com.elvitro.heyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** The resources that aapt packs carry the ids of the committed R classes. */
public class ResourceIdsTest {
	@Test
	public void packedIdsMatchCommittedR() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
		int checked = 0;
		for (String line : lines) {
			String[] parts = line.split(" ");
			// Skips `int[]` lines and styleable index lines, which are not resource ids.
			if (!parts[0].equals("int") || parts[1].equals("styleable")) {
				continue;
			}
			// Integer.decode accepts the hex form with a 0x prefix.
			int packed = Integer.decode(parts[3]);
			for (String r : new String[] {"com.elvitro.heyu.R$", "org.fenvavia.ngn.R$", "ph.com.calmebex.updater.R$"}) {
				assertEquals(r + parts[1] + "." + parts[2], packed,
						Class.forName(r + parts[1]).getField(parts[2]).getInt(null));
			}
			checked++;
		}
		assertTrue(checked > 0);
	}
}
