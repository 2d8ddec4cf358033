/*
 * Prepares a VSS restore of SQL components for the current machine. The two remap methods walk
 * restore XML and, under entries whose writerId attribute equals one fixed id, rewrite each
 * logicalPath attribute. The host part becomes the local short host name, while any server part
 * after it is kept. prepareComponentOutputLocation separately creates the directories that SQL
 * writer file descriptors point at. The DOM passed in is changed in place and the same element is
 * returned.
 */
package com.jalvelio.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.vss.RestoreVssComponentService;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vsstypes.VssWriterMetadataFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Service
public class SqlRestoreVssService implements RestoreVssComponentService {
	private final Logger LOGGER = LoggerFactory.getLogger(SqlRestoreVssService.class);
	private final SqlPathSupport sqlPathSupport;
	private final SystemService systemService;
	private final StringResource strRes;

	@Autowired
	public SqlRestoreVssService(final SqlPathSupport sqlPathSupport, final SystemService systemService,
								final StringResource strRes 
                                ) {
		this.sqlPathSupport = sqlPathSupport;
		this.systemService = systemService;
		this.strRes = strRes;
	}

	public Element remapXmlContent(Element content) {

		final NodeList childNodes = content.getChildNodes();
		for (int i=0; i<childNodes.getLength(); ++i)
		{
			final Node components = childNodes.item(i);
			// Non-element nodes such as text return null attributes in DOM, so they are skipped.
			final NamedNodeMap attributes = components.getAttributes();
			if (attributes != null)
			{
				final Node writerId = attributes.getNamedItem("writerId");
				if (writerId != null)
				{
					if (writerId.getNodeValue().equals("a65faa63-5ea8-4ebc-9dbd-a0c4db26912a"))
					{
						processChildNodes(components);
					}
				}
			}
		}
		return content;
	}

	/**
	 * Unlike remapXmlContent, a matching child triggers a rewrite of the BACKUP_LOCATIONS child of
	 * content itself, not of the matched item.
	 */
	public Element remapXmlComponent(Element content) {

		final NodeList childNodes = content.getChildNodes();
		for (int i=0; i<childNodes.getLength(); ++i)
		{
			final Node item = childNodes.item(i);
			final NamedNodeMap attributes = item.getAttributes();
			if (attributes != null)
			{
				final Node writerId = attributes.getNamedItem("writerId");
				if (writerId != null)
				{
					if (writerId.getNodeValue().equals("a65faa63-5ea8-4ebc-9dbd-a0c4db26912a"))
					{
						getBACKUP_LOCATIONS(content)
								.ifPresent(this::processChildNodes);

					}
				}
			}
		}
		return content;
	}

	public void prepareComponentOutputLocation(final Iterable<VssComponentRestoreSet.Entry> components)
	{

			// Only components whose writer class id is the SQL writer's are considered, and
			// distinct makes identical paths get created once.
			StreamSupport.stream(components.spliterator(), false)
					.filter(component -> component.getComponentId().getWriterId().getClassId().equals(SqlInfo.SQL_WRITER_CLASS_ID))
					.flatMap(component -> component.getComponentId().getComponent().getFiles())
					.map(VssWriterMetadataFileDescriptor::getPath)
					.distinct()
					.map(Paths::get)
					.forEach(path -> {
                        try
                        {
                            // Creating a directory that already exists succeeds; a failure is
                            // logged with the path and the remaining paths are still processed.
                            Files.createDirectories(path);
                        }
                        catch (final IOException ex)
                        {
                            LOGGER.error(strRes.format("sql.vss.directory.setup.fail.0",path.toString()), ex);
                        }
                    });
		}

	private void processChildNodes(Node content) {
		// Read once per call, so every child of this node gets the same host name.
		String newHostName = getHostNameNetBIOS();

		final NodeList childNodes = content.getChildNodes();
		for (int i=0; i<childNodes.getLength(); ++i)
		{
			final Node item = childNodes.item(i);

			final NamedNodeMap attributes = item.getAttributes();
			if (attributes != null)
			{
				final Node logicalPath = attributes.getNamedItem("logicalPath");
				if (logicalPath != null)
				{
					// Only children carrying a logicalPath attribute change; all other attributes
					// stay as they were.
					logicalPath.setNodeValue(getNewServer(logicalPath.getNodeValue(), newHostName));
				}
			}
		}
	}



	/**
	 * Returns the first direct child named BACKUP_LOCATIONS, or empty if there is none.
	 */
	private Optional<Node> getBACKUP_LOCATIONS(final Element content)
	{
		final NodeList childNodes = content.getChildNodes();
		for (int i=0; i<childNodes.getLength(); ++i)
		{
			final Node item = childNodes.item(i);
			if (item.getNodeName().equals("BACKUP_LOCATIONS"))
			{
				return Optional.of(item);
			}
		}
		return Optional.empty();
	}

	private String getNewServer(String oldServerPath, String newHostName) {
		SqlServerPath oldServerSqlPath = sqlPathSupport.getServerPath(oldServerPath);

		TreePath oldHostServerPath = oldServerSqlPath.getHostName();
		TreePath newHostServerPath = sqlPathSupport.getServerPath(newHostName).getHostName();

		// Hosts are compared as TreePath roots; equal hosts return the original string untouched.
		if( !oldHostServerPath.equals(newHostServerPath) )
		{
			// Example: an old path parsed into two elements, host OLD and server INST, with new
			// host NEW, becomes NEW and INST joined by File.separator; a one-element old path
			// becomes just NEW.
			return oldServerSqlPath.getServerName()
					.map(newHostServerPath::append)
					.orElse(newHostServerPath).getFullPath(File.separator);
		}

		return oldServerPath;
	}

	private String getHostNameNetBIOS() {
		return systemService.getShortHostName();
	}

}
