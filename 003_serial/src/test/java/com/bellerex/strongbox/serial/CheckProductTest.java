/*
 * Checks two result codes of CheckProduct. With the serial that application.yml supplies,
 * checkResult gives the exception code; with the serial field set to null, it gives the not-found
 * code.
 */
package com.bellerex.strongbox.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class CheckProductTest {

	@Test
	void serialFromApplicationYmlThatIsNoSerialIsAnException() {
		assertEquals(CheckResultType.EXCETPION.getOrdinal(), new CheckProduct().checkResult());
	}

	@Test
	void noSerialIsNotFound() throws Exception {
		CheckProduct check = new CheckProduct();
		// Reflection sets the private field to null after construction to reach the not-found
		// branch.
		Field serial = CheckProduct.class.getDeclaredField("productSerialNumber");
		serial.setAccessible(true);
		serial.set(check, null);
		assertEquals(CheckResultType.NOTFIND.getOrdinal(), check.checkResult());
	}
}
