/*
 * Holds one mail list entry as public fields: display text, message headers and body, status flags
 * and permitted actions. It has no behavior, and because the constructor is package-private, only
 * classes in its package can create instances.
 */
package com.cyvivo.gwlite;

import java.io.Serializable;
import java.util.Calendar;

public class MailListItem implements Serializable {
	
	public static final String					NO_ITEMS_FOUND				= "zero";
	public static final String					MORE_ITEMS_AVAILABLE		= "more";
	
	/**
	 * These are type codes for itemType, but that field is a plain int, so any value can be
	 * stored, and a new instance starts at 0, which is TYPE_APPOINTMENT.
	 */
	public static final int TYPE_APPOINTMENT = 0, 
	                 		TYPE_TASK = 1,
	                 		TYPE_NOTE = 2;
	
	public String title;
	public String itemImage;
	public String dateString;
	public String composeId;

	public String subject;
	public String location;
	public String from;
	public String ccString;
	public String bccString;
	public String toString;
	public String body;
	public String drn;
	
	public boolean isCompleted = false;
	public boolean hasRead = false;
	/**
	 * Unlike the other flags, hasAccepted starts true, so an item counts as accepted until it is
	 * set false.
	 */
	public boolean hasAccepted = true;
	public boolean hasReply = false;
	public boolean hasForward = false;
	public boolean hasForwardReply = false;
	public boolean hasAttachment = false;
	
	public boolean canAccept = false;
	public boolean canDecline = false;
	public boolean canProperties = false;
	public boolean canComplete = false;
    public boolean canMove = false;
    public boolean canDelete = false;
    public boolean canPurge = false;
    public boolean canUndelete = false;
    public boolean canResend = false;
    
    public String childURL = null;
    public String forwardString = null;
    public String replyString = null;
    public String replyAllString = null;
    
    public boolean canReadLater = false;
    
    public int itemType;
    
    /**
     * dateValue starts null and is not derived from dateString, so each must be set on its own.
     */
    public Calendar dateValue = null;
    
    MailListItem() {
    }
}
