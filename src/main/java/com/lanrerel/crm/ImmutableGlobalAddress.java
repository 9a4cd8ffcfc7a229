package com.lanrerel.crm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Public generic contact details which cannot be modified.
 * <i>Immutable</i> or <i>not changable</i> means that any attempt to change
 * the contact details or "deeper" objects results in a throw of a
 * {@link UnsupportedOperationException}.
 *
 */
public class ImmutableGlobalAddress extends GlobalAddress {
	// attach version
	private static final long serialVersionUID = 6133883995047799735L;

	/**
	 * Constructor.
	 * @param adr Source address to copy from.
	 * @throws NullPointerException Address is null.
	 */
	public ImmutableGlobalAddress(GlobalAddress adr){
		super.setAllFrom(adr);
	}

	/**
	 * {@inheritDoc}
	 * Contact details are made immutable if necessary.
	 */
	@Override
	public synchronized Object getValuefor(Transport t) {
		Object obj=super.getValuefor(t);
		if (obj instanceof SnailMailAddress)
			obj=new ImmutableSnailMailAddress((SnailMailAddress)obj);
		return obj;
	}

	/**
	 * Not supported operation.
	 * @throws UnsupportedOperationException Changing the the state is not allowed.
	 */
	@Override
	public void importXML(InputStream source) throws SAXException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public SnailMailAddress getSnailMail() {
		SnailMailAddress sm=super.getSnailMail();
		return (sm == null)?null:new ImmutableSnailMailAddress(sm);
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
	public synchronized void removeAddress(Transport t) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setValueFor(Transport t, Object address)
			throws IllegalArgumentException, NullPointerException {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setAllFrom(GlobalAddress ga) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setEmail(String email) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setFax(PhoneNumber fax) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setIM(String im) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setLocale(Locale locale, Object context) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setVoice(PhoneNumber voice) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setSnailMail(SnailMailAddress adr) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setTitle(String title) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setBankAccount(BankAccount ba) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setSMS(PhoneNumber sms) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setURL(URL url) {
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * @throws UnsupportedOperationException Changing the state is not allowed.
	 */
	@Override
	public synchronized void setSalutation(String salutation) {
		throw new UnsupportedOperationException();
	}

}
