/*
 * Runs database setup when the service starts. SQL commands are read from files under the server's
 * conf directory and run only when system properties enable them, then a root user row is ensured
 * and its password is set from a file. After that, a job for the configured database type is
 * picked and started. stop cancels that job.
 */
package satis.dbinit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.jboss.logging.Logger;

import satis.server.ServerHelper;

/*
 * 重要事项： 
 *  1.本类在服务器启动后关键表状态表，action_tables等状态表的操作
 *  2.更新过程在insertActions.txt进行，以冒号(:)标识语句结束
 * 
 * 
 */

public class DBInitService implements DBInitServiceMBean{
	private static Logger log = Logger.getLogger(DBInitService.class);
	
	boolean isStarted;
	
	private static final int ORACLE = 1;
	private static final int MySQL = 0;
	
	/**
	 * Set once by the static block: only "Oracle" selects ORACLE, and any other value or no
	 * property gives MySQL.
	 */
	public static int DBVersion;
	
	static{
	 String sDBVersion = System.getProperty("DBVersion");
	 DBVersion = MySQL;
	 if("MySQL".equals(sDBVersion)){
	 DBVersion = MySQL;
	 }
	 if("Oracle".equals(sDBVersion)){
	 DBVersion = ORACLE;
	 }
	}
	
	DBSpecificInit specificJob= null;

	/**
	 * The file-driven updates finish before the database-specific job is chosen, so that job
	 * starts only after the setup commands have run.
	 */
	public void start() throws Exception {
		log.info("stating DBInitService");
		updateDBFromFile();
	 isStarted = true;
	 switch(DBVersion)
	 {
	 case MySQL:
	 specificJob = new MySQLSpecificOperation();
	 break;
		case ORACLE:
		 specificJob = new OracleSpecificOperation();
		 break;
	 }
	 specificJob.specificOperation();
	}

	/**
	 * A RuntimeException from cancel is only printed, so isStarted is still cleared.
	 */
	public void stop() {
	 try
	 {
	 specificJob.cancel();
	 }catch(RuntimeException e)
	 {
	     e.printStackTrace();
	 }
	 isStarted = false;
	}

	private void updateDBFromFile() throws Exception{
		
		Connection con = ServerHelper.getConnection();
		// With autocommit off, each command taken from a file is committed or rolled back as one
		// unit.
		con.setAutoCommit(false);
		Statement st = null;
		
		try {
			st = con.createStatement();
			
			// create monitoring tables
			
			String doUpdateTables = System.getProperty("satis.InitDB");
			if(doUpdateTables != null && doUpdateTables.equals("true")){
			
			Vector<String> commands = getSqlCommands("monitoringTables.txt");
			for(int i = 0; i < commands.size();i++){
				String action =  commands.get(i);
				try{
				// 注意：有可能一条中会有许多条语句，因此按分号拆开
				String[] subAction = action.split(";");
				// All parts of one command share a commit. If "create table a(..);create table
				// b(..)" fails on b, the rollback also drops a, and the next command still runs.
				for(int j = 0; j < subAction.length;j++){
				log.info(subAction[j]);
				st.executeUpdate(subAction[j]);
				}
				con.commit();
				} catch (SQLException e) {
					try{
					con.rollback();
					}
					catch(RuntimeException e2){e2.printStackTrace();}
					log.info(e.getMessage());
					// 更新的时候不能向上抛异常
				}	
			}
			}
			
			String doUpdateData = System.getProperty("satis.InitData");
			
			// Handled like the table commands, but a failure here also prints its stack trace.
			if(doUpdateData != null && doUpdateData.equals("true"))
			{
			// create insertActions
			Vector<String> commands = getSqlCommands("insertActions.txt");
			for(int i = 0; i < commands.size();i++){
				String action =  commands.get(i);
				try{
				// 注意：有可能一条中会有许多条语句，因此按分号拆开
				String[] subAction = action.split(";");
				for(int j = 0; j < subAction.length;j++){
				log.info(subAction[j]);
				st.executeUpdate(subAction[j]);
				}
				con.commit();
				} catch (SQLException e) {
					try{
					con.rollback();
					}
					catch(RuntimeException e2){e2.printStackTrace();}
					e.printStackTrace();
					log.info(e.getMessage());
					// 此句是更新信息，因此如果重复发送不应该向上报异常
				}	
			}
			}
			
			/* 设置root用户的密码 */
			String pwd = getPwd("pwd.txt");
			String rootCommand = "insert into usertable(username,groupname,password,alias,role) values ('root','root','root','root','root')" ;
			try {
				
				// If this insert fails, for example because the row already exists, it is rolled
				// back and logged, and the password update below still runs.
				st.executeUpdate(rootCommand);
				con.commit();
			}catch (SQLException e) {
				try{
				con.rollback();
				}catch(RuntimeException e2){e2.printStackTrace();}
				log.info(e.getMessage());
			}
			// 置用户口令;
			PreparedStatement pst = null;
			// Runs only when pwd.txt could be read; otherwise the stored password is left
			// unchanged.
			if(pwd != null)
			try {
				pst = con.prepareStatement("update usertable set password=? where username='root'");
				pst.setString(1, pwd);
				pst.executeUpdate();
				con.commit();
			}
			catch (SQLException e) {
				try{
				con.rollback();
				}catch(RuntimeException e2){e2.printStackTrace();}
				log.info(e.getMessage());
			}
			finally {
				if(pst != null)
					pst.close();
			}
			st.close();
			con.close();
		}catch (Exception e) {
			e.printStackTrace();
			try {
				if(st != null)
					st.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			try {
				con.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}
	// 以冒号分隔各条命令，最后一个冒号之后的内容被忽略
	private Vector<String> getSqlCommands(String filename){
		try{
			Vector<String> actions = new Vector<String>();
			String home = ServerHelper.getServerHome();
			File sqls = new File(home+"/conf/"+filename);
			FileReader freader = new FileReader(sqls);
			int b = -1;
			StringBuffer buffer = new StringBuffer();
			while((b = freader.read()) != -1){
				char ch = (char) b;
				if(ch == ':'){
					actions.add(buffer.toString());
					buffer = new StringBuffer();
				}else{
					buffer.append(ch);
				}
			}
			freader.close();
			return actions;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
}
	/**
	 * Returns the first line of home/conf/filename without its line ending. It returns null when
	 * the file is empty or cannot be read.
	 */
	private String getPwd(String filename){
		try{
			String pwd = null;
			String home = ServerHelper.getServerHome();
			File pwdFile = new File(home,"conf/"+filename);
			FileReader freader = new FileReader(pwdFile);
			BufferedReader reader = new BufferedReader(freader);
			pwd = reader.readLine();
			reader.close();
			return pwd;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}


	public boolean isStarted() {

		return this.isStarted;
	}
}
