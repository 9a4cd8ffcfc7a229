package com.lanrerel.crm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Postal address which cannot be modified.
 * <i>Immutable</i> or <i>not changable</i> means that any attempt to change
 * the address results in a throw of a {@link UnsupportedOperationException}.
 *
 */
public class ImmutableSnailMailAddress extends SnailMailAddress {
	// attach version
	private static final long serialVersionUID = -8986587918797390050L;

	/**
	 * Constructor.
	 * @param adr Source address to copy from.
	 * @throws NullPointerException Address was <tt>null</tt>.
	 */
	public ImmutableSnailMailAddress(SnailMailAddress adr) {
		super.setAllFrom(adr);
	}

	/**
	 * Constructor.
	 * @param fullAddress Complete address information.
	 */
	public ImmutableSnailMailAddress(String fullAddress) {
		super(fullAddress);
	}

	/**
	 * Not supported operation.
	 * @throws UnsupportedOperationException Changing the the state is not allowed.
	 */
	@Override
	public void importXML(InputStream source) throws SAXException, IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setAllFrom(SnailMailAddress adr) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void clearAll() {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setCity(String city) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setCountry(String country) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public String setFullAddress(String fullAddress, Locale l) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public String setFullAddress(String fullAddress) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setState(String state) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setStreet(String street) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setStreetNumber(String sn) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setTitle(String title) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public void setZip(String zip) {
		throw new UnsupportedOperationException();
	}

}
