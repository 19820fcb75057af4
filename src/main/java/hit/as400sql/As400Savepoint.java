/*
 * Represents a savepoint that carries either a name or a numeric id, plus a mutable state value
 * that starts at 1. nextId hands out ids from a counter shared by all instances.
 */
package hit.as400sql;

import java.sql.SQLException;
import java.sql.Savepoint;

public class As400Savepoint
    implements Savepoint
{

    private static int idCounter = 1;
    private String name = null;
    private int id = 0;

    private int state;

    public As400Savepoint(String name, int id)
    {
    	this.name = name;
    	this.id = id;
    	state = 1;
    }
    
    public String getName()
    {
    	return name;
    }
    
    /**
     * Synchronized so that concurrent callers never receive the same value; the first call returns
     * 1.
     */
    public static synchronized int nextId()
    {
    	return idCounter++;
    }
    
    public int getSavepointId() throws SQLException
    {
        if(this.id == 0) {
        	throw new SQLException ("There is no generated ID savepoint!");
        }
        return this.id;
    }

    public String getSavepointName()
        throws SQLException
    {
    	// An id of 0 marks a named savepoint, so only those return a name.
    	if(this.id != 0) {
    		throw new SQLException ("There is no un-named savepoint!");
    	}
    	return name;
    }

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
