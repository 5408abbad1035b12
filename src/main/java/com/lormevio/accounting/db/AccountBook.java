/*
 * Defines the contract for an account book record with id, icon, order, name, color, parent type,
 * version, update time and operation type, plus a shared-book check. Implementations must be both
 * Parcelable and Serializable.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public interface AccountBook extends Parcelable, Serializable
{
	String getBooksId();

	void setBooksId ( String booksId );

	String getIcon();

	void setIcon ( String icon );

	int getOrder();

	void setOrder ( int order );

	String getName();

	void setName ( String name );

	String getColor();

	void setColor ( String color );

	int getParentType();

	void setParentType ( int parentType );

	long getVersion();

	void setVersion ( long version );

	Date getUpdateTime();

	void setUpdateTime ( Date updateTime );

	int getOperationType();

	void setOperationType ( int operationType );

	/**
	 * Read-only here: there is no matching setter.
	 */
	boolean isShareBook();

	@Override
	int describeContents();

	@Override
	void writeToParcel ( Parcel dest, int flags );
}
