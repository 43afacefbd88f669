/*
 * An OSGi component that, once its ZkSessionFactory is bound, activates against the current
 * environment. It lets contributed Configurator extensions fill a Properties object, and uses the
 * root location found there to start a SynchronizablePropertiesService mirroring configuration
 * locally. It then creates, starts and registers a series of backend services, each drawing on the
 * same session factory and bundle context. Every service and registration is kept in a field so
 * deactivate can unregister and stop it, and a failed start releases the session it took.
 */
package com.ez.eclient.configuration.synchro;

import com.ez.eclient.configuration.synchro.internal.Messages;
import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;
import com.ez.eclient.configuration.synchro.service.LogUtil;
import com.ez.eclient.environment.Environment;
import com.ez.eclient.environment.preferences.EnvironmentPreferences;
import com.ez.eclient.service.IAppLogger;
import com.ez.eclient.service.configuration.IConfigurationService;
import com.ez.eclient.service.configuration.impl.DefaultConfigurationService;
import com.ez.eclient.service.configuration.waziproxy.IWaziProxyService;
import com.ez.eclient.service.configuration.waziproxy.impl.DefaultWaziProxyService;
import com.ez.eclient.service.database.DatabaseService;
import com.ez.eclient.service.database.impl.DefaultDatabaseService;
import com.ez.eclient.service.rsrv.cross.CrossService;
import com.ez.eclient.service.rsrv.cross.impl.DefaultCrossService;
import com.ez.eclient.service.rsrv.fileservice.FileServerService;
import com.ez.eclient.service.rsrv.fileservice.impl.DefaultFileServerService;
import com.ez.eclient.service.rsrv.mfprojects.IMainframeProjectsService;
import com.ez.eclient.service.rsrv.mfprojects.impl.DefaultMainframeProjectsService;
import com.ez.eclient.service.rsrv.resolutions.ManualResolutionsService;
import com.ez.eclient.service.rsrv.resolutions.impl.DefaultManualResolutionsService;
import com.ez.eclient.service.rsrv.search.SearchInFilesService;
import com.ez.eclient.service.rsrv.search.impl.DefaultSearchService;
import com.ez.ezsource.connection.zkbridge.db.DBEntityAdapterFactoryImpl;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionFactory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesEclipseServiceImpl implements PropertiesEclipseService {
	public static final String COPYRIGHT = 
	    "\n\n" + 
	    "Licensed Materials - Property of Example Vendor\n" +
	    "5737-B16\n" + 
	    "\ufffd Copyright Example Vendor Inc. 2003, 2021.\n" + 
	    "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
	    "restricted by GSA ADP Schedule Contract with Example Vendor Inc.\n" + 
	    "\n";


	Logger L = LoggerFactory.getLogger(getClass());
	
	/**
	 * Bound before activate through setZookeeperSessionFactory; every prepare method calls
	 * getSession on it, so activation fails with a NullPointerException if it is unset.
	 */
	ZkSessionFactory sessionFactory;
	
	
	/**
	 * Stays null unless an environment exists, the root-location property is set and the mirror
	 * directory is ready; only then is it started.
	 */
	SynchronizablePropertiesService sps;
    DatabaseService dbs;
    FileServerService fileSrv;
    DefaultSearchService searchSrv;
    ManualResolutionsService manualResolutionsSrv;
    IMainframeProjectsService mfProjsrv;
    CrossService crossSrv;
    DefaultWaziProxyService waziProxySrv;
    DefaultConfigurationService configurationSrv;

    /**
     * Kept so deactivate can withdraw each service from the registry; a field stays null when its
     * service failed before registration.
     */
    private ServiceRegistration dbSr;
	private ServiceRegistration fileSr;
	private ServiceRegistration searchSr;
	private ServiceRegistration manResSr;
	private ServiceRegistration mfProjSr;
	private ServiceRegistration crossSr;
	private ServiceRegistration waziProxySr;
    private ServiceRegistration configurationSr;
	
	/**
	 * Captured only when an environment exists, which is also the only case in which the prepare
	 * methods that use it run.
	 */
	private BundleContext context;
	

	@Override
	public ConfigurationSynchroService getPropertiesService() { 
	    // Returns null when activation did not create the synchronization service.
	    return sps;
	}
	
	
	protected void setZookeeperSessionFactory(ZkSessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
	
	/**
	 * The argument is ignored; the field is simply cleared.
	 */
	protected void unsetZookeeperSessionFactory(ZkSessionFactory sf) {
		this.sessionFactory = null;
	}
	

    // Configurators are contributed through the extension point
    // "com.ez.eclient.configuration.synchro.configurator" (attribute "class").
	
	
	protected void activate(ComponentContext ctx) {
	    // With no environment, nothing is started and only errors are logged.
	    Environment e = EnvironmentPreferences.getEnvironment();
	    
        // Stays null when there is no environment, which the postConfigure loop below checks.
        List<Configurator> cl = null;
        
	    
	    if (e != null) {
	        // Starts empty, so with no configurator setting "configuration.default_root_location"
	        // the synchronization service is not created.
	        Properties p = new Properties();
	        
	        context = ctx.getBundleContext();
	        AppLogger log = new AppLogger(); 
	        
	        cl = loadExtensions();
	         
            // Unlike postConfigure below, an exception thrown here is not caught and leaves
            // activate before any service is prepared.
            for (Configurator c : cl) {
                c.preConfigure(p);
            }
	    
            // Prepare the synchronization service:
            // 
            
	        String configDefaultLocation = p.getProperty("configuration.default_root_location");
            // The error goes both to the SLF4J logger and to the platform log through LogUtil; sps
            // stays null.
            if (configDefaultLocation == null) {
                L.error("Property not set: {}", "configuration.default_root_location");
                LogUtil.log(IStatus.ERROR, Messages.getString(PropertiesEclipseServiceImpl.class, "log.error.property.not.set", new String[]{"configuration.default_root_location"}));
            }
            else {
                L.info("Environment configuration will be mirrored locally in directory: {}", configDefaultLocation);
                
                // A regular file at the location is deleted and replaced by a directory; failure
                // leaves sps null.
                if (!prepareMirrorLocation(configDefaultLocation)) {
                    L.error("Can't prepare directory: {}", configDefaultLocation);
                    LogUtil.log(IStatus.ERROR, Messages.getString(PropertiesEclipseServiceImpl.class, "log.error.prepare.directory", new String[]{configDefaultLocation}));
                }
                else 
                    sps = new SynchronizablePropertiesService(e.getId(), sessionFactory, configDefaultLocation);
            }

            // The configuration service comes first because the Wazi proxy service needs its
            // configuration id. The remaining services are prepared whether or not sps was
            // created. Only the configuration and Wazi proxy steps catch their own exceptions, so
            // a failure in a later step ends activate and skips the steps after it.
            prepareConfigurationService(e, log);
            
            prepareWaziProxyService(e, log);
            
            prepareDbService(e, log);
            
            prepareMfProjService(e, log);
            
            prepareFileService(e, log);
            
            prepareSearchService(e, log);
            
            prepareManualResolutionsService(e, log);
            
            prepareCrossService(e, log);
	    }
	    else {
	        L.error("Environment not configured.");
	        LogUtil.log(IStatus.ERROR, Messages.getString(PropertiesEclipseServiceImpl.class, "log.error.environment.not.configured"));
	    }

        // Also reached when there was no environment, so that case logs both messages.
        if (sps == null) {
            L.error("Synchronization service will not be started.");
            LogUtil.log(IStatus.ERROR, Messages.getString(PropertiesEclipseServiceImpl.class, "log.error.synchronization"));
        }
        else {
            // Started before postConfigure so every configurator receives a running service.
            sps.start();
        
            if (cl != null)
                for (Configurator c : cl) {
                    // Each configurator is isolated, so one that throws does not stop the rest.
                    try {
                        c.postConfigure(sps);
                    }
                    catch (Exception ex) {
                        L.error("Uncaught exception.", ex);
                    }
                }
        }
	}


    /**
     * Each registered service is unregistered before its service object is stopped. The
     * configuration and Wazi proxy services are unregistered but not stopped here.
     */
    protected void deactivate(ComponentContext ctx) {
        // The synchronization service is stopped first.
        if (sps != null)
            sps.stop();

        if (configurationSr != null)
            configurationSr.unregister();

        if (waziProxySr != null)
            waziProxySr.unregister();


        if (fileSr != null)
            fileSr.unregister();
        
        if (fileSrv != null)
            fileSrv.stop(true);
        
        if (searchSr != null)
        	searchSr.unregister();
        
        if (searchSrv != null)
        	searchSrv.stop(true);

        if (manResSr != null)
        	manResSr.unregister();
        
        if (manualResolutionsSrv != null)
        	manualResolutionsSrv.stop(true);
        
        if (mfProjSr != null)
            mfProjSr.unregister();
        
        if (mfProjsrv != null)
            mfProjsrv.stop(true);
        
        if (dbSr != null)
            dbSr.unregister();
        
        // The field has the interface type; prepareDbService only ever assigns a
        // DefaultDatabaseService, so the cast holds whenever the field is non-null.
        if (dbs != null)
            ((DefaultDatabaseService)dbs).stop(true);
        
        if (crossSr != null)
        	crossSr.unregister();
        
        if (crossSrv != null)
        	crossSrv.stop(true);
      

    }

	
    /**
     * Returns true when the location ends up as a directory. An existing directory is kept as is,
     * a regular file is deleted and then recreated as a directory, and a missing path is created
     * with all parents. It returns false if the delete or mkdirs fails.
     */
    private boolean prepareMirrorLocation(String location) {
        File fileLocation = new File(location);
        
        if (fileLocation.exists() && (!fileLocation.isDirectory())) {
            L.info("{} is not a directory, will delete it.", fileLocation);
            if (!fileLocation.delete()) {
                L.error("Can't delete file: {}", fileLocation);
                return false;
            }
        }
        
        if (!fileLocation.exists()) {
            if (!fileLocation.mkdirs()) {
                L.error("Can't mkdirs: {}", fileLocation);
                return false;
            }
        }
        
        return true;
    }
    

    /**
     * Instantiates the "class" attribute of every contribution to the configurator extension
     * point, in registry order. Elements that fail to instantiate are logged and skipped, and
     * objects that are not Configurators are dropped without a message. The result is never null,
     * only possibly empty.
     */
    private List<Configurator> loadExtensions() {
        List<Configurator> cl = new LinkedList<>();
        
        IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ez.eclient.configuration.synchro.configurator");
        if (configs != null)
            for (IConfigurationElement ce : configs) {
                Object e = null;
                try {
                    e = ce.createExecutableExtension("class");
                }
                catch (CoreException ex) {
                    L.error("Can't create extension.", ex);
                }
                
                if (e != null) {
                    if (e instanceof Configurator) 
                        cl.add((Configurator)e);
                }
            }
        
        return cl;
    }
    
    
    /**
     * A null session throws IllegalStateException out of activate. serviceStarted is set only
     * after start returns, so the session is released only when construction or start throws. With
     * no catch, that exception then continues to activate after the cleanup.
     */
    private void prepareMfProjService(Environment e, AppLogger log) {
    	L.debug("prepareMfProjService");
           
        ZkSession session = sessionFactory.getSession();
        if (session == null)
            throw new IllegalStateException("Can't get session.");

        boolean serviceStarted = false;
        try {
        	mfProjsrv = new DefaultMainframeProjectsService(session, e.getId(), log);
        	mfProjsrv.start();
            serviceStarted = true;
            mfProjSr = context.registerService(IMainframeProjectsService.class.getName(), mfProjsrv, null);
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("Mainframe Projects service not started.");
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release factory.", ex);
                }
                finally {
                	mfProjsrv = null; session = null;
                }
            }
        }
    }
    
    /**
     * Needs the configuration id from the configuration service and prepares that service itself
     * if neither it nor its registration exists yet. If it still cannot be prepared, the proxy is
     * not started.
     */
    private void prepareWaziProxyService(Environment e, AppLogger log) {
    	L.debug("prepareWaziProxyService");
    	
	
    	String configurationId = null;
    	
    	// When the call in activate failed, both fields are null again, so this retries the
    	// configuration service once.
    	if(configurationSrv == null && configurationSr == null) {
    	
    		prepareConfigurationService(e, log);
    		
    		if(configurationSrv == null || configurationSr == null) {
    			L.debug("prepareWaziProxyService - Wazi Proxy service not started. configurationSrv: {} and configurationSr: {} ", configurationSrv, configurationSr);
    			return;
    		}
    		else {
    			L.debug("prepareWaziProxyService - getting configuration id !");
    			configurationId = configurationSrv.getConfigurationId();
    		}
    		
    	}
    	else {
    		L.debug("prepareWaziProxyService - getting configuration id !");
    		configurationId = configurationSrv.getConfigurationId();
    	}
    	
    	ZkSession session = sessionFactory.getSession();
        if (session == null) {
            throw new IllegalStateException("Can't get session.");
        }

        boolean serviceStarted = false;
               
        try {
        	waziProxySrv = new DefaultWaziProxyService(session, e.getId(), log, configurationId);
        	waziProxySrv.start();
            serviceStarted = true;
            waziProxySr = context.registerService(IWaziProxyService.class.getName(), waziProxySrv, null);
            
        }
        catch(Exception ex){
        	L.error("Error:", ex);
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("Wazi Proxy service not started.");
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release factory.", ex);
                }
                finally {
                	waziProxySrv = null; session = null;
                }
            }
        }
    }

    /**
     * The guard makes repeat calls only log, which is what lets prepareWaziProxyService call it
     * safely after activate already has.
     */
    private void prepareConfigurationService(Environment e, AppLogger log) {
        L.debug("prepareConfigurationService");

    	if(configurationSrv == null && configurationSr == null) {    		
    		ZkSession session = sessionFactory.getSession();
    		if (session == null)
    			throw new IllegalStateException("Can't get session.");

    		boolean serviceStarted = false;

    		try {
    			configurationSrv = new DefaultConfigurationService(session, e.getId(), log);
    			configurationSrv.start();
    			serviceStarted = true;
    			configurationSr = context.registerService(IConfigurationService.class.getName(), configurationSrv, null);  
    		}
    		catch(Exception ex){
    			L.error("Error:", ex);
    		}
    		finally {
    			if (!serviceStarted) {
    				try {
    					L.error("Configuration service not started.");
    					sessionFactory.release(session);
    				}
    				catch (Exception ex) {
    					L.error("Can't release factory.", ex);
    				}
    				finally {
    					configurationSrv = null; session = null;
    				}
    			}
    		}
    	}
    	else {
    		L.debug("prepareConfigurationService was already called - configurationSrv: {} and configurationSr: {} ", configurationSrv, configurationSr);    		
    	}
      
    }
    
    private void prepareDbService(Environment e, AppLogger log) {
        L.debug("prepareDbService");
           
        ZkSession session = sessionFactory.getSession();
        if (session == null)
            throw new IllegalStateException("Can't get session.");

        boolean serviceStarted = false;
        try {
            // A new DBEntityAdapterFactoryImpl is supplied on each activation.
            dbs = new DefaultDatabaseService(session, e.getId(), log, new DBEntityAdapterFactoryImpl());
            dbs.start();
            
            serviceStarted = true;

            dbSr = context.registerService(DatabaseService.class.getName(), dbs, null);
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("Database service not started.");
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release factory.", ex);
                }
                finally {
                    dbs = null; session = null;
                }
            }
        }
    }
    
    private void prepareFileService(Environment e, AppLogger log) {
        L.debug("prepareFileServerService");
           
        ZkSession session = sessionFactory.getSession();
        if (session == null) {
            throw new IllegalStateException("Can't get session.");
        }

        boolean serviceStarted = false;
        try {
        	fileSrv = new DefaultFileServerService(session, e.getId(), log);
        	fileSrv.start();
            serviceStarted = true;
            fileSr = context.registerService(FileServerService.class.getName(), fileSrv, null);
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("FileServer service not started.");
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release session.", ex);
                }
                finally {
                	fileSrv = null; session = null;
                }
            }
        }
    }
    
    private void prepareSearchService(Environment e, AppLogger log) {
        L.debug("prepareSearchInFilesService");
           
        ZkSession session = sessionFactory.getSession();
        if (session == null) {
            throw new IllegalStateException("Can't get session.");
        }

        boolean serviceStarted = false;
        try {
        	searchSrv = new DefaultSearchService(session, e.getId(), log);
        	searchSrv.start();
            serviceStarted = true;
            searchSr = context.registerService(SearchInFilesService.class.getName(), searchSrv, null);
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("SearchInFiles service not started.");
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release session.", ex);
                }
                finally {
                	searchSrv = null; session = null;
                }
            }
        }
    }
    
    /**
     * This service is given the factory rather than a session, so on failure there is nothing to
     * release, only fields to clear.
     */
    private void prepareManualResolutionsService(Environment e, AppLogger log) {
        L.debug("prepareManualResolutionsService");

        boolean serviceStarted = false;
        try {
        	// A fresh random id is generated on every activation.
        	UUID appID = UUID.randomUUID();
        	// The environment id must be in UUID text form; otherwise UUID.fromString throws
        	// IllegalArgumentException, which leaves activate and skips the cross service.
        	UUID environmentID = UUID.fromString(e.getId());
        	
        	manualResolutionsSrv = new DefaultManualResolutionsService(sessionFactory, environmentID, appID, log);
        	manualResolutionsSrv.start();
            serviceStarted = true;
            manResSr = context.registerService(ManualResolutionsService.class.getName(), manualResolutionsSrv, null);
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("ManualResolutions service not started.");
                }
                catch (Exception ex) {
                    L.error("Can't release session.", ex);
                }
                finally {
                	manualResolutionsSrv = null;
                }
            }
        }
    }
    
    private void prepareCrossService(Environment e, AppLogger log) {
        L.debug("prepareCrossService");
           
        // This session is not passed to the service, which gets the factory; it is released once
        // the service has started, or when start fails.
        ZkSession session = sessionFactory.getSession();
        if (session == null)
            throw new IllegalStateException("Can't get session.");

        boolean serviceStarted = false;
        try {
        	// Parsed the same way as in prepareManualResolutionsService, with the same
        	// IllegalArgumentException on a non-UUID id.
        	UUID environmentID = UUID.fromString(e.getId());
        	crossSrv = new DefaultCrossService(sessionFactory, environmentID, null, log);
            crossSrv.start();
            serviceStarted = true;
            crossSr = context.registerService(CrossService.class.getName(), crossSrv, null);
            
        }
        finally {
            if (!serviceStarted) {
                try {
                    L.error("cross service not started.");
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release session.", ex);
                }
                finally {
                    crossSrv = null; session = null;
                }
            }
            else {
                try {
                    sessionFactory.release(session);
                }
                catch (Exception ex) {
                    L.error("Can't release session.", ex);
                }
            }
        }
    }


	/**
	 * Routes IAppLogger calls to the platform log through LogUtil; one instance created in
	 * activate is shared by all services prepared there.
	 */
	private static class AppLogger implements IAppLogger {

        @Override
        public void error(String msg) {
            LogUtil.log(IStatus.ERROR, msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            LogUtil.log(IStatus.ERROR, msg, t);
        }

        @Override
        public void info(String msg) {
            LogUtil.log(IStatus.INFO, msg);
        }

    }
}
