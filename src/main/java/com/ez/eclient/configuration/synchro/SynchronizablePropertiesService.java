/*
 * Keeps configurations in step with nodes on a keeper server and hands each new version to a
 * ConfigurationSynchroServiceImpl. start() launches a RepositoryMonitor that polls the environment
 * metadata for a default configuration id. Once the id arrives, onConfigurationAvailable creates
 * the impl, drains queued registrations and moves the state to Started. Each registered
 * configuration gets a watch on its server path. Data events go to a single-thread executor, which
 * reads any attachments and publishes the version; a stale read drops the event and a failed one
 * restarts the watch. State, configs, requestQueue and session are guarded by the instance lock.
 */
package com.ez.eclient.configuration.synchro;

import com.ez.eclient.configuration.synchro.internal.Messages;
import com.ez.eclient.configuration.synchro.service.Configuration;
import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;
import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.eclient.configuration.synchro.service.LogUtil;
import com.ez.eclient.configuration.synchro.service.SyncResolution;
import com.ez.eclient.configuration.synchro.service.impl.ConfigurationSynchroServiceImpl;
import com.ez.json.tools.binding.JsonParser;
import com.ez.json.tools.binding.Path;
import com.ez.keeper.client.ZkEventListener;
import com.ez.keeper.client.ZkEventListenerAdapter;
import com.ez.keeper.client.ZkException;
import com.ez.keeper.client.ZkMonitor;
import com.ez.keeper.client.ZkNetworkException;
import com.ez.keeper.client.ZkNoSuchNodeException;
import com.ez.keeper.client.ZkNodeEvent;
import com.ez.keeper.client.ZkPath;
import com.ez.keeper.client.ZkRequestEvent;
import com.ez.keeper.client.ZkSession;
import com.ez.keeper.client.ZkSessionFactory;
import com.ez.keeper.client.request.ZkGetChildrenRequest;
import com.ez.keeper.client.request.ZkGetDataRequest;
import com.ez.keeper.client.request.ZkRequest;
import com.ez.keeper.client.request.ZkResult;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Synchronizable property service 
 */
public class SynchronizablePropertiesService implements ConfigurationSynchroService
{
    public final static String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp\n0000-X00\n\u00a9 Copyright Example Corp. 2003, 2018.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    
    /**
     * Success also covers a missing node, which comes back with null data. Stale means the node
     * changed after the triggering event's transaction. Failed means any exception.
     */
    private enum RequestResult
    {
    	Success,
    	Stale,
    	Failed
    }
    
    /**
     * Moves Created to WaitStart in start(), then to Started when a configuration id is found;
     * stop() returns it to Created from either of the later two states.
     */
    private enum State
    {
    	Created,
    	WaitStart,
    	Started, 
    }
    
    static Logger L = LoggerFactory.getLogger(SynchronizablePropertiesService.class);
    /**
     * In milliseconds, since schedule() uses TimeUnit.MILLISECONDS, so a failed metadata read is
     * retried 10 seconds later.
     */
    private final static int READ_ENV_RESCHEDULE_DELAY = 10000;
    /**
     * Charset name handed to the String constructor when decoding the metadata node's bytes.
     */
    private final static String META_DATA_ENC = "utf8";
    /**
     * JSON key looked up with Path.getObject in the metadata document.
     */
    private final static String META_DATA_CONFIG_ID = "defaultConfigurationId";
    
    final String configDefaultLocation;
    /**
     * Null until onConfigurationAvailable runs. getFilePath, getDescription and the other plain
     * delegates dereference it without checking state, so they need a configuration id to have
     * been found first.
     */
    ConfigurationSynchroServiceImpl service;
    
    final ZkSessionFactory sessionFactory;
    
    final String environmentId;
    final PropertyPathMapper pathMapper;
    /**
     * Keyed by uniqueId. Entries are added by lazyRegisterConfiguration and all are dropped by
     * stop().
     */
    final HashMap<String, ConfigInfo> configs;
    /**
     * Registrations made before Started, or while Started before they are drained; only touched
     * under the instance lock.
     */
    final List<ConfigRequest> requestQueue;
    final RepositoryMonitor rm;
    /**
     * A single thread, so data events are processed one at a time in submission order; it is
     * created in start() and shut down in stop().
     */
    ExecutorService executor;
    /**
     * Set just before queued requests are drained, because lazyRegisterConfiguration builds server
     * paths from it.
     */
    String configurationId;
    /**
     * Obtained lazily by ensureSession on the first configuration registration; shared by every
     * watch and attachment read, and released in stop().
     */
    ZkSession session;

    /**
     * Only builds state; nothing connects or polls until start() is called.
     */
    public SynchronizablePropertiesService(String environmentId, ZkSessionFactory sessionFactory, String configDefaultLocation)
    {
        this.configs = new HashMap<>();
        this.environmentId = environmentId;
        this.sessionFactory = sessionFactory;
        this.configDefaultLocation = configDefaultLocation;
        session = null;
        pathMapper = new DefaultPropertyPathMapper(environmentId);
        requestQueue = new LinkedList<>();
        rm = new RepositoryMonitor(environmentId);
    }
    
    /**
     * Every transition happens inside a synchronized method.
     */
    State state = State.Created;

    /**
     * Valid only from Created. The impl does not exist yet, so registrations made from here on
     * queue until the metadata poll finds a configuration id.
     */
    public synchronized void start() 
    {
    	if(state != State.Created) {
    		throw new IllegalStateException("Actual " + state + " expected " + State.Created);
    	}
    	rm.start();
        L.info("Starting properties synchronization service.");
        executor = Executors.newSingleThreadExecutor();
        state = State.WaitStart;
    }

    /**
     * Polling stops first; a fetch already running that reaches onConfigurationAvailable is
     * ignored once state is Created. Each configuration is cleaned separately, so one failure does
     * not stop the rest. The finally block resets state, so start() can be called again even if a
     * step throws.
     */
    public synchronized void stop()
    {
    	if(state == State.Started || state == State.WaitStart) 
    	{
    		try
    		{
    			rm.stop();
    			if(requestQueue.size() > 0) {
    				requestQueue.clear();
    			}
    			// shutdownNow() returns the tasks that never started, so a non-empty list means
    			// queued data events were dropped.
    			if(executor.shutdownNow().size() > 0) {
    				L.error("Pending tasks canceled.");
    			}
			    L.info("Stopping properties synchronization service.");
    			for(final ConfigInfo ci : configs.values())
    			{
    				try
    				{
    					cleanConfiguration(ci);
    				}
    				catch(Exception ex)
    				{
    					L.error("Unexpected error.", ex);
    				}
    			}
    			configs.clear();
    			releaseSession();
    			// In WaitStart no impl was created by this start, so there is nothing to stop.
    			if(state != State.WaitStart) {
    	    		service.stop();
    	    	}
    		}
    		finally
    		{
    			state = State.Created;
    		}
    	}
    	else {
    		throw new IllegalStateException("Actual " + state + " expected " + State.Started);
    	}
    }

    public String getFilePath(final String uniqueId, final long version)
    {
        return service.getFilePath(uniqueId, version);
    }

    public ConfigurationDescription getDescription(final String uniqueId)
    {
        return service.getDescription(uniqueId);
    }

    /**
     * Accepted in any state, unlike registerConfiguration. A request queued in Created waits until
     * a later start() reaches Started.
     */
    public synchronized void registerListener(final String idQualifier, final ConfigurationListener listener) 
    {
    	requestQueue.add(new ConfigRequest(idQualifier, listener));
    	if(state == State.Started) {
    		handlePendingRequests();
    	}
    	else {
    		L.debug("Registration delayed; reason state: " + state);
    	}
    }

    /**
     * A null idQualifier together with a null description marks the plain-listener form. The cast
     * selects the String constructor, since a bare null would be ambiguous between the two
     * constructors.
     */
    public synchronized void registerListener(final ConfigurationListener listener)
    {
    	requestQueue.add(new ConfigRequest((String) null, listener));
    	if(state == State.Started) {
    		handlePendingRequests();
    	}
    	else {
    		L.debug("Registration delayed; reason state: " + state);
    	}
    }

    @Override
    public synchronized void registerConfiguration(final ConfigurationDescription d)
    {
        registerConfiguration(d, null);
    }
    
    /**
     * Rejected in Created, unlike listener registration, because the queue is discarded by stop()
     * and would otherwise keep requests across restarts.
     */
    @Override
    public synchronized void registerConfiguration(final ConfigurationDescription d, final ConfigurationListener listener)
    {
		if(state == State.Started || state == State.WaitStart) 
		{
			requestQueue.add(new ConfigRequest(d, listener));
	    	if(state == State.Started) {
	    		handlePendingRequests();
	    	}
	    	else {
	    		L.debug("Registration delayed; reason state: " + state);
	    	}
		}
		else {
			throw new IllegalStateException("Actual " + state + " expected " + State.Started);
		}
    }

    /**
     * Only in Started; an unknown uniqueId is logged rather than thrown.
     */
    public synchronized void unregisterConfiguration(final String uniqueId)
    {
    	if(state == State.Started)
    	{
        	final ConfigInfo ci = configs.get(uniqueId);
        	if(ci == null)
        	{
        		L.error("Can't find configuration: " + uniqueId);
        	}
        	else
        	{
       			cleanConfiguration(ci);
    			service.unregisterConfiguration(uniqueId);
        	}
    	}
    	else {
			throw new IllegalStateException("Actual " + state + " expected " + State.Started);
		}
    }
    
    /**
     * Passes straight through to the impl, but only once it exists and the service is Started.
     */
    public synchronized void resolveSync(final String uniqueId, final SyncResolution r, final String currentConfigId, final long currentVersion, final String nextConfigId, final long nextVersion)
    {
    	if(state == State.Started) {
    		service.resolveSync(uniqueId, r, currentConfigId, currentVersion, nextConfigId, nextVersion);
    	}
    	else {
			throw new IllegalStateException("Actual " + state + " expected " + State.Started);
		}
    }
    
    /**
     * Called from the watch listener. The lock only covers the configs lookup. service and session
     * are copied into locals, so the queued task uses the values current at submission. The
     * attachment reads then run off the lock on the executor thread.
     */
    private synchronized void onDataAvailable(final String uniqueId, final byte[] d, final long transactionId, final int version) {
    	
    	final ConfigInfo ci = configs.get(uniqueId);
    	if(ci == null)
    	{
    		L.error("Can't find configuration: " + uniqueId);
    	}
    	else
    	{
    		final ConfigurationSynchroServiceImpl service = this.service;
    		final ZkSession session = this.session;
    	    executor.submit(new Runnable() {
                @Override
                public void run()
                {
                	try
                	{
                		processDataAvailableEvent(service, session, ci, d, transactionId, version);
                	}
                	catch(Exception e)
                	{
                		L.error("Unexpected error.", e);
                	}
                }
            });
    	}
    }
        
    private void ensureSession() 
    {
        if(session == null) 
        {
        	session = sessionFactory.getSession();
        }
    }
    
    /**
     * session is nulled in finally even if release throws, so the next registration after a
     * restart obtains a fresh one.
     */
    private void releaseSession() 
    {
    	if(session != null) 
    	{
    		try
    		{
    			sessionFactory.release(session);
    		}
    		catch(Exception ex)
    		{
    			L.error("Can't release session.", ex);
    		}
    		finally
    		{
    			session = null;
    		}
    	}
    }    
    
    /**
     * The finally block unregisters the configuration from the impl even if stopping the watch
     * throws.
     */
    private void cleanConfiguration(final ConfigInfo ci)
    {
    	try
    	{
    		stopMonitor(ci);
    	}
    	finally
    	{
    		service.unregisterConfiguration(ci.uniqueId);
    	}
    }
    
    /**
     * Needs session to be set, which ensureSession does before the first call. Each node data
     * event is forwarded with the node's mzxid as the transaction id and its version.
     */
    private void startMonitor(final ConfigInfo ci) 
    {
    	final String uid = ci.uniqueId;
    	
    	final ZkEventListener l = new ZkEventListenerAdapter() {
			Logger L = LoggerFactory.getLogger(getClass());
			boolean networkError;
			boolean error;
			
    		@Override
    		public void notifyNodeDataAvailable(final ZkNodeEvent e)
    		{
    			networkError = false;
    			onDataAvailable(uid, (byte[]) e.getData(), e.getStat().getMzxid(), e.getStat().getVersion());
    		}
    		
    		@Override
    		public void notifyRequestFinished(final ZkRequestEvent e)
    		{
    			// Captured before the reset so an outage is announced once. Two network failures
    			// in a row log "network lost" once; failure, success, failure logs it twice.
    			final boolean prevNetworkEx = networkError;
    			networkError = false;
    			if(e.hasError())
    			{
    				Exception ex = e.getException();
    				if(ex instanceof ZkNetworkException) {
    					networkError = true;
    					if(prevNetworkEx == false) {
    						L.info(String.format("%s: network lost.", uid));
    					}
    					L.trace(String.format("%s: request failed.", uid), e.getException());
    				}
    		    	else if(error) {
    					L.trace(String.format("%s: request failed.", uid), e.getException());
    		    	}
    				else {
    					L.error(String.format("%s: request failed.", uid), e.getException());
    				}
    				// Never cleared for this listener, so after the first failure of any kind,
    				// later non-network failures are logged only at trace level.
    				error = true;
    			}
    		}
    	};
    	ci.monitor = session.watch(ci.serverPath, l, String.format("uniqueId: %s", uid), 0);
    }

    /**
     * Swallows exceptions so callers' cleanup continues; expects ci.monitor to be set.
     */
    private void stopMonitor(final ConfigInfo ci) 
    {
    	try
    	{
    		ci.monitor.stop();
    	}
    	catch(final Exception ex)
    	{
    		L.error("Can't stop monitor.", ex);
    	}
    }
    
    /**
     * Runs on the executor thread. Without an attachments path the data is published at once with
     * an empty list. Otherwise every child of the attachments node is read, and the version is
     * published only if every read succeeds. Example: for an event with transaction 100, a child
     * whose mzxid is 105 makes the result Stale and the event is dropped. A missing attachments
     * node reads as Success with null children, so the version is published with no attachments.
     */
    private void processDataAvailableEvent(ConfigurationSynchroServiceImpl service, ZkSession session, ConfigInfo ci, byte[] data, long transactionId, int version)
    {
		if(ci.attachmentsPath == null) {
			service.newVersionAvailable(ci.uniqueId, data, Collections.emptyList(), configurationId, version);
        }
		else
		{
			L.debug(String.format("Configuration %s: transaction %d version %d reading attachments...", ci.uniqueId, transactionId, version));
			final List<byte[]> attachmentsData = new LinkedList<>();
			// The returned array holds the data at index 0 and the RequestResult at index 1.
			Object[] rea = executeRequest(session, new ZkGetChildrenRequest(ci.attachmentsPath), transactionId);
			Object redata = rea[0];
			RequestResult re = (RequestResult) rea[1];
    		if(re == RequestResult.Success)
    		{
        		@SuppressWarnings("unchecked")
        		final List<String> children = (List<String>) redata;
    			if(children != null) 
    			{
    				for(final String child : children)
    				{
    					final String attachmentPath = ZkPath.join(ci.attachmentsPath, child);
    					rea = executeRequest(session, new ZkGetDataRequest(attachmentPath), transactionId);
    					redata = rea[0];
    					re = (RequestResult) rea[1];
        	    		if(re == RequestResult.Success) {
            				attachmentsData.add((byte[]) redata);
            			}     				
        	    		else {
        					// Stops at the first non-success; re keeps that result for the
        					// decision below.
        					break;
        	    		}
    				}
    			}
    		}
    		
			if(re == RequestResult.Success) {
				service.newVersionAvailable(ci.uniqueId, data, attachmentsData, configurationId, version);
			}
			else if(re == RequestResult.Stale) {
				L.debug(String.format("Configuration %s: transaction %d version %d staled, ignore event and wait next update.", ci.uniqueId, transactionId, version));
			}
			else if(re == RequestResult.Failed) {
				L.debug(String.format("Configuration %s: transaction %d version %d failed reading attachments data.", ci.uniqueId, transactionId, version));
				// Replacing the watch is done under the lock because ci.monitor is also used by
				// stop() and unregisterConfiguration.
				synchronized(this) {
					stopMonitor(ci);
					startMonitor(ci);
				}
			}
			else {
				throw new RuntimeException("Internal error.");
			}
		}
    }
    
    /**
     * Returns {data, result}. Data is still returned when the result is Stale. A node whose mzxid
     * equals transactionId, such as one written in the same transaction, is not stale. A missing
     * node yields Success with null data, so a child deleted between listing and reading adds a
     * null entry to the attachments.
     */
    private Object[] executeRequest(final ZkSession session, final ZkRequest r, final long transactionId)
    {
    	RequestResult re = RequestResult.Success;
    	Object data = null;
    	
    	try
    	{
			final ZkResult zkre = session.execute(r);
			data = zkre.getData();
			final long dataTransactionId = zkre.getStat().getMzxid();
    		if(dataTransactionId > transactionId) 
    		{
            	re = RequestResult.Stale;
    		}
		}
		catch (final ZkNoSuchNodeException e)
		{
			re = RequestResult.Success;
		}
		catch(final ZkException ex)
		{
			re = RequestResult.Failed;
			L.error("Unexpected error.", ex);
		}
		catch(final Exception ex)
		{
			re = RequestResult.Failed;
			L.error("Unexpected error.", ex);
		} 
		
		return new Object[]{ data, re };
    }

    /**
     * Runs on the repository poller's thread. Only the first id seen while WaitStart takes effect;
     * later calls are logged and ignored.
     */
    private synchronized void onConfigurationAvailable(final String configId)
    {
		L.debug(String.format("Environment %s: configuration id available: %s", environmentId, configId));
    	if(state == State.WaitStart)
    	{
    		service = new ConfigurationSynchroServiceImpl(configId, configDefaultLocation, null);
    		service.start();
    		configurationId = configId;
    		// Queued requests are drained before state becomes Started, even if one of them fails;
    		// both happen under this lock, so a registration cannot slip in between them.
    		try {
    			handlePendingRequests();
    		}
    		finally {
    			state = State.Started;
    		}
    	}
    	else
    	{
    		L.debug("Configuration ignored; reason state: " + state);
    	}
    }
    
    /**
     * Callers hold the instance lock. When one request throws, the ones after it in the queue are
     * discarded as well, not retried.
     */
    private void handlePendingRequests() 
    {
    	// Each request has exactly one of three forms: a description, a qualified listener, or a
    	// plain listener (both d and idQualifier null). The queue is cleared even if one fails, so
    	// no request is handled twice.
    	try {
        	for(ConfigRequest cr : requestQueue) 
        	{
            	if(cr.d != null) 
            	{
            		lazyRegisterConfiguration(cr.d, cr.listener);
            	}
            	else if(cr.idQualifier != null)
            	{
            		lazyRegisterListener(cr.idQualifier, cr.listener);
            	}
            	else {
            		lazyRegisterListener(cr.listener);
            	}
        	}
    	}
    	finally {
    		requestQueue.clear();
    	}
    }
    
    /**
     * Assumes service exists; reached from handlePendingRequests once Started.
     */
    public void lazyRegisterListener(final String idQualifier, final ConfigurationListener listener) 
    {
    	service.registerListener(idQualifier, listener);
    }

    public void lazyRegisterListener(final ConfigurationListener listener)
    {
        service.registerListener(listener);
    }

    /**
     * The server path is built from configurationId, namespace, uniqueId and format. Only the
     * Directory format gets an attachments path, which makes processDataAvailableEvent read child
     * nodes before publishing.
     */
    public void lazyRegisterConfiguration(final ConfigurationDescription d, final ConfigurationListener listener)
    {
    	String attachmentsPath = null;
    	ensureSession();
    	final String serverPath = pathMapper.getServerPath(configurationId, d.getNamespace(), d.getUniqueId(), d.getFormat());
    	if(d.getFormat() == ConfigurationFormat.Directory) {
    		attachmentsPath = pathMapper.getServerAttachmentsPath(configurationId, d.getNamespace(), d.getUniqueId(), d.getFormat());
    	}
    	// The entry goes into configs only after the monitor and service registration succeed; a
    	// registration that throws leaves no entry and no running monitor behind.
    	final ConfigInfo ci = new ConfigInfo(d.getUniqueId(), serverPath, attachmentsPath, null);
    	// When reached through handlePendingRequests the instance lock is held. An event the new
    	// watch delivers from another thread then waits in onDataAvailable until the configs entry
    	// below exists.
    	startMonitor(ci);
    	try {
    		service.registerConfiguration(d, listener);
    	}
    	catch(RuntimeException ex) {
    		stopMonitor(ci);
    		throw ex;
    	}
    	configs.put(d.getUniqueId(), ci);
    }
    
    public void dispatchSyncAvailableEvent(ConfigurationDescription confDesc, Configuration oldConfig, Configuration newConfig)
    {
    	// The same configurationId is passed for both the old and the new configuration.
    	ConfigurationEvent ev = new ConfigurationEvent(service, EventType.SyncAvailable, confDesc, configurationId, oldConfig, configurationId, newConfig);
    	service.notifyEvent(ev);
    }
    
    public long getCurrentVersion(final ConfigurationDescription confDesc)
    {
    	return service.getCurrentVersion(confDesc);
    }

    @Override
    public String getDefaultLocation()
    {
    	return configDefaultLocation;
    }

    @Override
    public void notifyEvent(final ConfigurationEvent ev)
    {
    	service.notifyEvent(ev);
    }
    
	/**
	 * State for one watched configuration. monitor is mutable because a failed attachment read
	 * replaces the watch; the toString text is built once.
	 */
	private class ConfigInfo
	{
		final String uniqueId;
		final String serverPath;
		final String attachmentsPath;
		final String toString;
		ZkMonitor monitor;
		
		ConfigInfo(final String uniqueId, final String serverPath, final String attachmentsPath, final ZkMonitor monitor)
		{
			this.uniqueId = uniqueId;
			this.serverPath = serverPath;
			this.attachmentsPath = attachmentsPath;
			this.monitor = monitor;
			this.toString = String.format("uniqueId: %s", uniqueId);
		}
		
		public String toString()
		{
			return this.toString;
		}
	}
	
	// Hold information about a pending registration request (configuration or listener)
	private class ConfigRequest
	{
		String idQualifier;
		ConfigurationListener listener;
		ConfigurationDescription d;
		
		ConfigRequest(final String idQualifier, final ConfigurationListener listener) 
		{
			this.idQualifier = idQualifier;
			this.listener = listener;
		}
		
		ConfigRequest(final ConfigurationDescription d, final ConfigurationListener listener) 
		{
			this.d = d;
			this.listener = listener;
		}
	}
	
	/**
	 * Polls the environment metadata on its own scheduled thread. A fetch that finds a
	 * configuration id schedules nothing further, so polling ends after the first success and
	 * resumes only through a later start().
	 */
	private class RepositoryMonitor
	{
		/**
		 * Replaced on every start() because stop() shuts the previous scheduler down.
		 */
		ScheduledExecutorService exec;
		final String envId;
		/**
		 * True while the configuration id is missing, so the warning is logged once per stretch of
		 * misses instead of on every retry.
		 */
		boolean noDefaultConfig = false;
		// Use as memory barrier to ensure visibility
		volatile boolean active = false;
		
		RepositoryMonitor(String envId)
		{
			this.envId = envId;
		}
		
		public void start() 
		{
			// A new scheduler each start, since stop() shuts the previous one down.
			this.exec = Executors.newScheduledThreadPool(1);
			// Set before scheduling so the first run sees the service as active.
			active = true;
			schedule(1);
		}
		
		/**
		 * With the default ScheduledThreadPoolExecutor policy, delayed tasks still run after
		 * shutdown(), so the active check in the task is what makes them exit.
		 */
		public void stop()
		{
			active = false;
			exec.shutdown();
		}
		
		/**
		 * Exceptions reschedule another attempt after READ_ENV_RESCHEDULE_DELAY. Errors are
		 * wrapped and rethrown, which ends the chain. Example: metadata without the id throws
		 * IllegalStateException, which is logged, and the fetch is retried 10000 ms later.
		 */
		private void schedule(final int delay) 
		{
			exec.schedule(new Runnable() {
				@Override public void run() 
				{
					if(active) 
					{
						L.debug("Fetch environment metadata.");
						try
						{
							fetchEnvironemntDetails();
						}
						catch(Throwable ex)
						{
							L.error("Can't read environment details.", ex);
							if(!(ex instanceof Exception)) {
								throw new RuntimeException(ex);
							}
							schedule(READ_ENV_RESCHEDULE_DELAY);
						}
					}
					else
					{
						L.debug("Inactive, cancel.");
					}
				}
			}, delay, TimeUnit.MILLISECONDS);
		}
		
		/**
		 * Uses a session of its own, released in finally, separate from the service's shared
		 * session. A missing id is thrown as IllegalStateException purely to trigger the retry in
		 * schedule().
		 */
		private void fetchEnvironemntDetails()
		{
    		final ZkSession s = sessionFactory.getSession();
    		try
    		{
    			final String metaPath = pathMapper.getEnvironmentMetadataPath(envId);
    			String json = null;
    			final ZkResult re = s.execute(new ZkGetDataRequest(metaPath));
    			try
    			{
    				json = new String((byte[]) re.getData(), META_DATA_ENC);
    			}
    			catch(final UnsupportedEncodingException ex)
    			{
    				//Ignore
    			}
    			
    			Object jsono = JsonParser.parseJson(new StringReader(json));
    			String configId= (String) Path.getObject(jsono, META_DATA_CONFIG_ID);
				if(configId == null)
				{
					String msg = String.format("Environment %s: configuration not set in metadata.", envId);
					if(noDefaultConfig) 
					{
						L.trace(msg);
					}
					else
					{
						L.debug(msg);
						// Reported through LogUtil only on the first miss of a streak; later
						// misses are traced.
						LogUtil.log(IStatus.WARNING, Messages.getString(SynchronizablePropertiesService.class, "log.warning", new String[] { envId } ));
					}
					noDefaultConfig = true;
					throw new IllegalStateException(msg);
				}
				
				L.debug("Configuration id found.");
				noDefaultConfig = false;
				onConfigurationAvailable(configId);
    		}
    		finally
    		{
    			try
    			{
    				sessionFactory.release(s);
    			}
    			catch(final Exception ex)
    			{
    				L.error("Can't release sesison.", ex);
    			}
    		}
		}
	}
}
