package draritor.notification.manager.api;

import draritor.configuration.ConfigurationManager;
import draritor.configuration.ConfigurationManagerSupport;
import draritor.configuration.RootContextConfiguration;

import org.apache.ibatis.session.SqlSession;

/**
 * Abstract class manager to encapsulate MyBatis session object. Every
 * manager MUST extend this class. MyBatis SqlSession object can be retrieved
 * in every specific-manager implementation by calling getSqlSession().
 */
public abstract class AbstractManager {
    
    /**
     * Default SqlSessionFactory id; setSqlSessionId must change it before the first call to
     * getSqlSession.
     */
    private String sqlSessionId = "notificationds";
    
    /**
     * Get MyBatis session object from SqlSessionFactory.
     *
     * @return SqlSessionObject provided by root context.
     */
    protected final SqlSession getSqlSession() {
         // Resolved on every call with a 30-second wait, so each call gets a fresh session from
         // the root context. Both missing cases raise NullPointerException with the same message.
         ConfigurationManager configMgr = ConfigurationManagerSupport.getConfigurationManager(30000L);
        
        if (configMgr == null) {
            throw new NullPointerException("Configuration manager is not available.");
        }

        RootContextConfiguration ctx = (RootContextConfiguration) configMgr.getContextConfiguration(".");

        if (ctx == null) {
            throw new NullPointerException("Configuration manager is not available.");
        }

        // Closing the returned session is up to the caller.
        return ctx.getMyBatisSession(sqlSessionId);
	}
    
    /**
     * Set id of  SqlSessionFactory to be used by this manager instance.
     * Every manager can be assigned to different id of SqlSessionFactory
     * by calling this method. For example, some managers can be assigned to
     * use SqlSessionFactory with 'main' Id and SqlSession/SqlSessionFactory 
     * with 'primary' Id. Ensure that all managers have been called to this method 
     * <b>before calling to any function</b> on its implementation to avoid 
     * unexpected errors occured. But it is not suggested to call this method more
     * than once to avoid unexpected result.
     * @param sqlSessionId
     */
    public void setSqlSessionId(String sqlSessionId) {
        this.sqlSessionId = sqlSessionId;
    }
    
    /**
     * Get id of SqlSessionFactory used by this manager instance.
     *
     * @return id of SqlSessionFactory.
     */
    public String getSqlSessionId() {
        return sqlSessionId;
    }
}
