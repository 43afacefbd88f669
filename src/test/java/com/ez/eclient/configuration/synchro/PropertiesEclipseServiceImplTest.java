/*
 * Exercises activate and deactivate of PropertiesEclipseServiceImpl in two cases: an environment
 * id whose metadata names a default configuration id, and no environment id at all. The class
 * setup builds an extension registry from plugin.xml plus a test contribution of TestConfigurator
 * and makes it the default registry. TestConfigurator points the mirror at a temp folder and
 * records the service handed to postConfigure. The static fields are shared by every test, so
 * setUp resets configured, and tearDownClass clears the system property and the default registry.
 */
package com.ez.eclient.configuration.synchro;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;
import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;
import com.ez.keeper.client.ZkSessionFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;
import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Activation and deactivation of the real component, with the host's objects (ComponentContext,
 * BundleContext) standing in, a real ZooKeeper server, and a Configurator contributed through an
 * extension registry made outside the framework from the plug-in's own plugin.xml.
 */
public class PropertiesEclipseServiceImplTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static ZkTestServer zk;
	static String mirror;
	static ConfigurationSynchroService configured;
	/**
	 * Passed as both the master and the user token to createRegistry, so the same object unlocks
	 * addContribution and stop.
	 */
	static Object token = new Object();
	static IExtensionRegistry registry;

	/** The contributed Configurator: the mirror location, and records postConfigure. */
	public static class TestConfigurator implements Configurator {
		@Override
		public void preConfigure(Properties p) {
			p.setProperty("configuration.default_root_location", mirror);
		}

		@Override
		public void postConfigure(ConfigurationSynchroService service) {
			configured = service;
		}
	}

	@BeforeClass
	public static void setUpClass() throws Exception {
		zk = new ZkTestServer(tmp.newFolder("zk"));
		mirror = new File(tmp.getRoot(), "mirror").getPath();
		registry = RegistryFactory.createRegistry(null, token, token);
		// Opened from the working directory, so the test expects to run from the project root.
		try (FileInputStream in = new FileInputStream("plugin.xml")) {
			assertTrue(registry.addContribution(in, ContributorFactorySimple.createContributor(
					"com.ez.eclient.configuration.synchro"), false, "plugin.xml", null, token));
		}
		// The class attribute holds the nested class's binary name, with the '$' separator, under
		// a separate contributor named test.
		String xml = "<plugin><extension point=\"com.ez.eclient.configuration.synchro.configurator\">"
				+ "<configurator class=\"" + TestConfigurator.class.getName() + "\"/></extension></plugin>";
		assertTrue(registry.addContribution(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("test"), false, "test", null, token));
		// After this call, RegistryFactory.getRegistry() returns this registry, so activation sees
		// both contributions.
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		System.clearProperty("ez.environment.id");
		RegistryProviderFactory.releaseDefault(); // the default registry is global: leave none
		registry.stop(token);
		zk.close();
	}

	/**
	 * These are the eight service names that activation must register. The times(8) check below
	 * equals this array's length, so a new service needs both an entry here and a changed count.
	 */
	static final String[] SERVICES = { "com.ez.eclient.service.configuration.IConfigurationService",
			"com.ez.eclient.service.configuration.waziproxy.IWaziProxyService",
			"com.ez.eclient.service.database.DatabaseService",
			"com.ez.eclient.service.rsrv.mfprojects.IMainframeProjectsService",
			"com.ez.eclient.service.rsrv.fileservice.FileServerService",
			"com.ez.eclient.service.rsrv.search.SearchInFilesService",
			"com.ez.eclient.service.rsrv.resolutions.ManualResolutionsService",
			"com.ez.eclient.service.rsrv.cross.CrossService" };

	/**
	 * Every registerService call returns this same registration mock, so the unregister count
	 * below adds up over all services.
	 */
	BundleContext bc = mock(BundleContext.class);
	ComponentContext cc = mock(ComponentContext.class);
	ServiceRegistration<?> reg = mock(ServiceRegistration.class);
	PropertiesEclipseServiceImpl impl = new PropertiesEclipseServiceImpl();

	@Before
	public void setUp() {
		configured = null;
		// doReturn is used because registerService returns a wildcard ServiceRegistration type,
		// which the when(...).thenReturn form rejects at compile time.
		doReturn(reg).when(bc).registerService(anyString(), any(), any());
		when(cc.getBundleContext()).thenReturn(bc);
		// A fresh factory for each test, aimed at the one server shared by the whole class.
		impl.setZookeeperSessionFactory(new ZkSessionFactory(zk.address()));
	}

	@Test
	public void activatesAndDeactivates() throws Exception {
		// A random environment id keeps metadata nodes written by other tests on the shared server
		// from affecting this one.
		String env = UUID.randomUUID().toString();
		zk.write("/ez/ad/environment/environment-" + env + "/metadata", "{\"defaultConfigurationId\":\"c1\"}");
		System.setProperty("ez.environment.id", env);

		impl.activate(cc);

		ConfigurationSynchroService sps = impl.getPropertiesService();
		assertNotNull(sps);
		// The configurator must receive the very service that was started, not a copy.
		assertSame("postConfigure gets the started service", sps, configured);
		assertEquals(mirror, sps.getDefaultLocation());
		assertTrue(new File(mirror).isDirectory());
		for (String s : SERVICES)
			verify(bc).registerService(eq(s), notNull(), isNull());
		// Combined with the eight named checks, this rules out any further registration.
		verify(bc, times(8)).registerService(anyString(), any(), any());

		impl.deactivate(cc);

		// every service registered at activation is unregistered
		verify(reg, times(8)).unregister();
		// After deactivate, the service refuses registrations with IllegalStateException, which
		// shows that it was stopped.
		ConfigurationDescription d = new ConfigurationDescription("ns", "a.b", ConfigurationFormat.Properties);
		assertThrows("stopped", IllegalStateException.class, () -> sps.registerConfiguration(d));
	}

	@Test
	public void withoutEnvironmentStartsNothing() {
		System.clearProperty("ez.environment.id");

		impl.activate(cc);

		assertNull(impl.getPropertiesService());
		assertNull(configured);
		verify(bc, never()).registerService(anyString(), any(), any());
		impl.deactivate(cc);
		verify(reg, never()).unregister();
	}
}
