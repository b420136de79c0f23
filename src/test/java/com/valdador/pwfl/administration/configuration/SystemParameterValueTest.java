package com.valdador.pwfl.administration.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A parameter's stored text is read as its type, and text that does not fit the type is refused. */
public class SystemParameterValueTest {

	@Test
	public void valueIsReadAsTheParameterType() {
		SystemParameter p = new SystemParameter(new Category("Poczta"), ParameterType.DOUBLE, "rate");
		assertTrue(p.isNull());
		p.setValue("1,25");
		assertEquals(Double.valueOf(1.25), p.getValue());
		SystemParameter port = new SystemParameter(new Category("Poczta"), ParameterType.INTEGER, "port");
		port.setValue("25");
		assertEquals(Long.valueOf(25), port.getValue());
	}

	@Test(expected = NumberFormatException.class)
	public void textNotFittingTheTypeIsRefused() {
		new SystemParameter(new Category("Poczta"), ParameterType.INTEGER, "port").setValue("abc");
	}
}
