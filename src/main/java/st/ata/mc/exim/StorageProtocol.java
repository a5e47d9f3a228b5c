package st.ata.mc.exim;

import st.ata.util.KT;

/**
 * The protocol-specific manager interface - defines the generic lifecycle of
 * sessions with a protocol interpreter
 * <code>StorageProtocolInterpreter</code>.
 */
public interface StorageProtocol {
	/**
	 * Set up the chain of communication with the server. May include creation
	 * of secure socket, reading server's ID string, authentication of the
	 * server, and negotiation of protocol parameters.
	 *
	 * @param host the host name/address of the server.
	 * @param port the port to connect to.
	 * @param secure whether or not the connection is secure.
	 * @param timeout the connection default timeout interval to use for this
	 * 	  socket.
	 * @exception KillPendingException
	 * @exception FatalProtocolException
	 */
	public void connect(String host, int port,
		boolean secure, int timeout)
		throws KT.KillPendingException, FatalProtocolException;

	/**
	 * The next step after the connection is established - the autentication
	 * of the client. This may be achieved in a number of ways.
	 *
	 * @param userName the user name.
	 * @param password the password.
	 * @param account the name of the account to be authenticated.
	 *
	 * @return the result of the authentication.
	 * @exception KillPendingException
	 * @exception FatalProtocolException
	 */
	public Object authenticate(String userName, String password,
		String account) throws KT.KillPendingException, FatalProtocolException;

        /**
         * Get the MailBox for this protocol
         *
         */
        public String getMailBox();

	/**
	 * After successful authentication, the client should issue the request
	 * to get the list of messages - the <code>MessageListElement</code>s.
	 * This list makes sense until the connection is closed (or LOGOUTed)
	 * after which all assigned indices can be reset by the server.
	 * <p>
	 * In case of POP3, as an example, this list is returned by a LIST
	 * command (without arguments).
	 *
	 * @return an array of <code>MessageListElement</code>s, one for each
	 * 	   message in the mailbox.
	 *
	 * @exception KillPendingException
	 * @exception FatalProtocolException
	 */
	public MessageListElement[] getMessageList()
		throws KT.KillPendingException, FatalProtocolException;

	/**
	 * This fetches the message refered to by the <code>uid</code> in a
	 * <code>MessageListElement</code> instance, passed as a parameter to
	 * the method.
	 *
	 * @param element the <code>MessageListElement</code> instance containing
	 * 	  information about the message and its server-specific unique
	 * 	  identifier.
	 *
	 * @return the message as an <code>Item</code>.
	 *
	 * @exception KillPendingException
	 * @exception FatalProtocolException
	 * @exception MinorProtocolException
	 */
	public Item getMessage(final MessageListElement element)
		throws KT.KillPendingException, FatalProtocolException,
		MinorProtocolException;

	/**
	 * Deletes the message from the server
	 *
	 * @param element the <code>MessageListElement</code> instance containing
	 * 	  information about the message and its server-specific unique
	 * 	  identifier.
	 *
	 * @exception KillPendingException
	 * @exception FatalProtocolException
	 */
	public void deleteMessage(final MessageListElement element)
		throws KT.KillPendingException, FatalProtocolException;

	/**
	 * End the session with a server. Typically leads to the clossing of the
	 * connection.
	 *
	 * @param keepMessages if true, do not delete the downloaded
	 * 	  messages, rather tag unread messages.
	 */
	public void endSession(boolean keepMessages);

	/**
	 * The <code>MessageListElement</code> is intended to label extended
	 * description of messages held on the server. A <TT>uid</TT> is the
	 * server-side unique identifier of the message.
	 */
        public class MessageListElement implements Comparable
        {
                public int seqNo;
                public String uid;
                public int size;
                public long docid = Long.MAX_VALUE;
                public int extensionFlag = 0;
                /**
                 * This construct a <code>MessageListElement</code> from is
                 * constitutive elements.
                 *
                 * @param seqNo ordinal position of the message in the download list
                 * @param uid The server side unique identifier for the message
                 * @param size The message length in bytes
                 */
                public MessageListElement(int seqNo, String uid, int size)
                {
                        this.seqNo = seqNo;
                        this.uid = uid;
                        this.size = size;
                }

                /**
                 * A comparable to support sorting of the collection of elements by
                 * increasing order of message size.
                 *
                 * @param oElement The object to be compared to (by size)
                 *
                 * @return Standard return values for comparable implementation -
                 *  positive, negative, zero
                 */
                public int compareTo(Object oElement)
                {
                        if(null == oElement)
                                return -1;
                        if(null != oElement)
                          if(!(oElement instanceof MessageListElement))
                            return -1;

                        MessageListElement me = (MessageListElement)oElement;
                        return (this.size > me.size) ? 1 : ((this.size < me.size) ? -1 : 0);
                }

	 	public String toString() {
			return new StringBuffer()
				.append("[seqno=").append(seqNo).append(", size=").append(size)
				.append(", ").append(", docID=").append(docid)
				.append(", extension=").append(extensionFlag)
				.append(", uid= ").append(uid).append("]").toString();
                }
        }

	public class FatalProtocolException extends Exception {
		public final Object notification;
		public FatalProtocolException(Object notification) {
			this.notification = notification;
		}
	}
	public class MinorProtocolException extends Exception {
		public final Object notification;
		public MinorProtocolException(Object notification) {
			this.notification = notification;
		}
	}
};
