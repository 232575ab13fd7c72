package com.calvodex.sdpod.v3api.bean;

/**
 * A request record.
 */
public class WorkOrder extends EntityBeanObject {
}
