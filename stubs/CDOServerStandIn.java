/*
 * Stand-in for the CDO server application, the Eclipse/OSGi application that hosts this plug-in on
 * a real CDO server. It configures the repositories of a cdo-server.xml with the CDO server
 * library, starts the app extensions with that file, and stops it all when a line is entered or
 * standard input ends.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.cdo.internal.server.mem.MEMStoreFactory;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.IStore;
import org.eclipse.emf.cdo.server.IStoreFactory;
import org.eclipse.emf.cdo.server.db.CDODBUtil;
import org.eclipse.emf.cdo.server.internal.net4j.bundle.Net4jAppExtension;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.IAppExtension;
import org.eclipse.emf.cdo.spi.server.RepositoryConfigurator;
import org.eclipse.emf.cdo.spi.server.RepositoryFactory;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.tcp.TCPUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.PrintLogHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDOServerStandIn {
	public static void main(String[] args) throws Exception {
		File configFile = new File(args.length > 0 ? args[0] : "stubs/cdo-server.xml");
		IManagedContainer container = IPluginContainer.INSTANCE;
		Net4jUtil.prepareContainer(container);
		TCPUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);
		OMPlatform.INSTANCE.addLogHandler(PrintLogHandler.CONSOLE);

		RepositoryConfigurator configurator = new RepositoryConfigurator(container);
		configurator.getRepositoryFactories().put(RepositoryFactory.TYPE, new RepositoryFactory());
		configurator.getStoreFactories().put("mem", new MEMStoreFactory());
		configurator.getStoreFactories().put("db", new H2StoreFactory());
		IRepository[] repositories = configurator.configure(configFile);

		// CDO's own extension opens the acceptors; then come those that this project's plugin.xml declares.
		List<IAppExtension> extensions = new ArrayList<IAppExtension>();
		extensions.add(new Net4jAppExtension());
		// Only appExtension elements in this project's plugin.xml are read, whereas the Eclipse
		// application gathers them from every installed bundle through the extension registry.
		NodeList declared = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(CDOServerStandIn.class.getResourceAsStream("/plugin.xml")).getElementsByTagName("appExtension");
		for (int i = 0; i < declared.getLength(); i++) {
			String className = ((Element) declared.item(i)).getAttribute("class");
			extensions.add((IAppExtension) Class.forName(className).getDeclaredConstructor().newInstance());
		}
		for (IAppExtension extension : extensions) {
			extension.start(configFile);
		}

		System.out.println("CDO server running; press Enter to stop it.");
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		for (IAppExtension extension : extensions) {
			extension.stop();
		}
		for (IRepository repository : repositories) {
			LifecycleUtil.deactivate(repository);
		}
		container.deactivate();
	}

	/**
	 * The "db" store: an H2 DB store on the URL of the store's dataSource element, with the horizontal
	 * mapping strategy that the repository's audit and branch properties call for.
	 */
	private static class H2StoreFactory implements IStoreFactory {
		@Override
		public String getStoreType() {
			return "db";
		}

		@Override
		public IStore createStore(String repositoryName, Map<String, String> repositoryProperties, Element storeConfig) {
			JdbcDataSource dataSource = new JdbcDataSource();
			dataSource.setURL(((Element) storeConfig.getElementsByTagName("dataSource").item(0)).getAttribute("uRL"));
			return CDODBUtil.createStore(
					CDODBUtil.createHorizontalMappingStrategy(
							Boolean.parseBoolean(repositoryProperties.get(IRepository.Props.SUPPORTING_AUDITS)),
							Boolean.parseBoolean(repositoryProperties.get(IRepository.Props.SUPPORTING_BRANCHES))),
					new H2Adapter(), DBUtil.createConnectionProvider(dataSource));
		}
	}
}
