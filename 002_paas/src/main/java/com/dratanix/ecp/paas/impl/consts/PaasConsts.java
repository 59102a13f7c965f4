/*
 * Names two message-queue exchange types, fanout and direct, plus a durable flag key.
 */
package com.dratanix.ecp.paas.impl.consts;

public class PaasConsts
{
    public static final String MQ_EXCHANGE_TYPE_FANOUT   = "fanout";
    public static final String MQ_EXCHANGE_TYPE_DIRECT   = "direct";
    public static final String MQ_DURABLE = "durable";
}
