/*
 * Stand-in for the Hibernate of JBoss AS 5, written for this project: MariaDB's dialect, but a
 * BLOB value is always bound as a JDBC Blob. A @Lob Serializable property is then written as the
 * Java serialization of its value, a byte[] too (this Hibernate's default binding writes a byte[]
 * as it is, while it always reads the column back through deserialization).
 */
package org.jboss.hibernate;

import java.sql.Types;

import org.hibernate.dialect.MariaDB103Dialect;
import org.hibernate.type.descriptor.sql.BlobTypeDescriptor;
import org.hibernate.type.descriptor.sql.SqlTypeDescriptor;

public class SerializingDialect extends MariaDB103Dialect {
	@Override
	protected SqlTypeDescriptor getSqlTypeDescriptorOverride(int sqlCode) {
		return sqlCode == Types.BLOB ? BlobTypeDescriptor.BLOB_BINDING : super.getSqlTypeDescriptorOverride(sqlCode);
	}
}
