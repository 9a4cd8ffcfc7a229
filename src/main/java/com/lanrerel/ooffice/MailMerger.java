/*
 * Drives a mail merge over a comma-separated flat-file table. createNewDataSource builds and
 * registers a data source for a directory. insertFields appends one database field per table
 * column to a text document. doMerge runs the office MailMerge job against a stored document. The
 * three calls share only the constructor fields and find each other through the registered data
 * source name and the table name. Checked UNO exceptions are wrapped in OfficeException.
 */
package com.lanrerel.ooffice;

import com.lanrerel.Todo;
import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.lang.XSingleServiceFactory;
import com.sun.star.sdb.CommandType;
import com.sun.star.sdb.XDocumentDataSource;
import com.sun.star.sdbc.XResultSet;
import com.sun.star.sdbc.XResultSetMetaData;
import com.sun.star.sdbc.XResultSetMetaDataSupplier;
import com.sun.star.sdbc.XRowSet;
import com.sun.star.task.XJob;
import com.sun.star.text.MailMergeType;
import com.sun.star.text.XDependentTextField;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XNamingService;

@Todo
class MailMerger
{
	/**
	 * Directory read by the flat-file driver; only the four-argument constructor sets it.
	 */
	private String mDataSourceDir;
	private String mDataSourceName;
	private String mTableName;
	/**
	 * Source document for the merge job, passed as DocumentURL.
	 */
	private String mFileURL;

	public MailMerger (
		String dsdir, String file, String db, String table)
	{
		mDataSourceDir = dsdir;
		mFileURL = file;
		mDataSourceName = db;
		mTableName = table;
	}

	public MailMerger (String file, String db, String table)
	{
		mFileURL = file;
		mDataSourceName = db;
		mTableName = table;
	}
	
	/**
	 * Creates a data source through the database context, points it at mDataSourceDir with the
	 * flat-file driver and sets its options, then stores and registers it.
	 */
	public void createNewDataSource ()
		throws OfficeException
	{
		try
		{
			XMultiServiceFactory msf =
				OfficeUtils.query
					(XMultiServiceFactory.class,
						OfficeConnector.getContext ().getServiceManager ());
					
			Object dbContext =
				msf.createInstance ("com.sun.star.sdb.DatabaseContext");
	
			XSingleServiceFactory factory =
				OfficeUtils.query
					(XSingleServiceFactory.class, dbContext);
			Object dataSource = factory.createInstance ();
	
			XNamingService xServ =
				UnoRuntime.queryInterface
					(XNamingService.class, factory);
			XPropertySet props =
				UnoRuntime.queryInterface
					(XPropertySet.class, dataSource);
				
			props.setPropertyValue 
				("URL", "sdbc:flat:" + mDataSourceDir);
	
			// Driver options: files with the csv extension, a comma between fields and no
			// thousands separator.
			PropertyValue [] cProps = new PropertyValue [3];
			cProps [0] = new PropertyValue ();
			cProps [0].Name = "Extension";
			cProps [0].Value = "csv";
	
			cProps [1] = new PropertyValue ();
			cProps [1].Name = "ThousandsDelimiter";
			cProps [1].Value = "";
	
			cProps [2] = new PropertyValue ();
			cProps [2].Name = "FieldDelimiter";
			cProps [2].Value = ",";
	
			props.setPropertyValue ("Info", cProps);

			// The source is registered under mDataSourceName. insertFields and doMerge refer to it
			// only by that name, so it must be registered before they run. LibreOffice registers
			// only a stored source, so it is stored as NAME.odb in the data source directory first.
			OfficeUtils.query (XStorable.class, OfficeUtils.query (XDocumentDataSource.class,
				dataSource).getDatabaseDocument ()).storeAsURL (mDataSourceDir.replaceAll ("/?$", "/")
					+ mDataSourceName + ".odb", new PropertyValue [0]);
			xServ.registerObject (mDataSourceName, dataSource);
		}
		catch (OfficeException ex)
		{
			// OfficeException passes through unchanged; only UNO exceptions are wrapped below.
			throw ex;
		}
		catch (com.sun.star.uno.Exception ex)
		{
			throw new OfficeException (ex);
		}
	}
	
	/**
	 * Opens a row set on the table only to read its column names. For each column it creates a
	 * database field whose master binds it to the data source, table and column, then appends that
	 * field to the end of the document.
	 */
	public void insertFields (XTextDocument myDoc) 
		throws OfficeException
	{
		XRowSet xRowSet = null;
		try
		{
			XText xText = myDoc.getText ();
	
			// query MultiServiceFactory from document
			XMultiServiceFactory docFactory =
				UnoRuntime.queryInterface
					(XMultiServiceFactory.class, myDoc);
	
			// get the rowset for the data source
	
			xRowSet =
				UnoRuntime.queryInterface
					(XRowSet.class, 
						OfficeUtils.query
							(XMultiServiceFactory.class, 
								OfficeConnector.getContext ().getServiceManager ()
							)
							.createInstance ("com.sun.star.sdb.RowSet"));
	
			XPropertySet xProp =
				UnoRuntime.queryInterface
					(XPropertySet.class, xRowSet);
				
			xProp.setPropertyValue ("DataSourceName", mDataSourceName);
	
			// TABLE makes Command name a table rather than a query or SQL statement.
			xProp.setPropertyValue ("CommandType", new Integer (CommandType.TABLE));
	
			xProp.setPropertyValue ("Command", mTableName);
	
			xRowSet.execute ();
	
			// Query the XResultSet of the row set for its meta data
			XResultSet xResultSet =
				UnoRuntime.queryInterface
					(XResultSet.class, xRowSet);
	
			XResultSetMetaDataSupplier xRsMetaSup =
				UnoRuntime.queryInterface
					(XResultSetMetaDataSupplier.class, xResultSet);
	
			XResultSetMetaData xRsMetaData = xRsMetaSup.getMetaData ();
			int columnCount = xRsMetaData.getColumnCount ();
	
			// SDBC numbers result columns from 1.
			for (int i = 1; i <= columnCount; ++i)
			{
				// Get the title from each column
				String columnTitle = xRsMetaData.getColumnName (i);
	
				Object dbobj =
					docFactory.createInstance
						("com.sun.star.text.TextField.Database");
				XDependentTextField xUserField =
					UnoRuntime.queryInterface
						(XDependentTextField.class, dbobj);
				XPropertySet props =
					UnoRuntime.queryInterface
						(XPropertySet.class, xUserField);
				// Content is the placeholder text shown in the field; for example, a column Name
				// shows "<Name>".
				props.setPropertyValue ("Content", "<" + columnTitle + ">");
	
				Object fmobj =
					docFactory.createInstance
						("com.sun.star.text.FieldMaster.Database");
				XPropertySet mprops =
					UnoRuntime.queryInterface
						(XPropertySet.class, fmobj);
				mprops.setPropertyValue ("DataBaseName", mDataSourceName);
				mprops.setPropertyValue ("CommandType", new Integer (CommandType.TABLE));
				mprops.setPropertyValue ("DataColumnName", columnTitle);
				mprops.setPropertyValue ("DataTableName", mTableName);
	
				// Links the field to its master, and so to its column, before the field is placed
				// at the end of the text, followed by a line break and filler text.
				xUserField.attachTextFieldMaster (mprops);
				xText.insertTextContent (xText.getEnd (), xUserField, false);
				xText.insertString (xText.getEnd (), "\n some text ", false);
			}
		}
		catch (OfficeException ex)
		{
			throw ex;
		}
		catch (com.sun.star.uno.Exception ex)
		{
			throw new OfficeException (ex);
		}
		finally
		{
			// Disposing the row set also closes its result set and the connection it opened.
			XComponent xRowSetComp =
				UnoRuntime.queryInterface
					(XComponent.class, xRowSet);
			// Skips dispose when no XComponent was obtained, for instance when the failure came
			// before the row set was created.
			if (xRowSetComp != null)
				xRowSetComp.dispose ();
		}			
	}
	
	/**
	 * Configures the MailMerge service with the registered data source, the table and the document
	 * URL, then runs it as a job.
	 */
	public void doMerge ()
		throws OfficeException
	{
		try
		{
			Object mmservice = null;
	
			mmservice =
				OfficeConnector.getContext ().getServiceManager ().
					createInstanceWithContext 
						("com.sun.star.text.MailMerge",
							OfficeConnector.getContext ());
	
			XPropertySet oObjProps = 
				UnoRuntime.queryInterface
					(XPropertySet.class, mmservice);
	
			oObjProps.setPropertyValue ("DataSourceName", mDataSourceName);
	
			oObjProps.setPropertyValue ("Command", mTableName);
	
			oObjProps.setPropertyValue ("CommandType", new Integer (CommandType.TABLE));
	
			// Sends the merged output to the printer.
			oObjProps.setPropertyValue ("OutputType", new Short (MailMergeType.PRINTER));
			oObjProps.setPropertyValue ("DocumentURL", mFileURL);
	
			XJob job =
				OfficeUtils.query (XJob.class, mmservice);
				
			job.execute (new NamedValue [0]);
		}
		catch (OfficeException ex)
		{
			throw ex;
		}
		catch (com.sun.star.uno.Exception ex)
		{
			throw new OfficeException (ex);
		}
	}

}
