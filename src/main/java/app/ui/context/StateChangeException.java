package app.ui.context;

/**
 * Raised when the application refuses a change of its life-cycle state, for example a request to
 * shut down. Unchecked, since shutdown declares no exceptions.
 */
public class StateChangeException extends RuntimeException
{
	public StateChangeException()
	{
		super();
	}

	public StateChangeException(String message)
	{
		super(message);
	}
}
