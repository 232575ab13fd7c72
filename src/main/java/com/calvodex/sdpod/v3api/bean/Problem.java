package com.calvodex.sdpod.v3api.bean;

/**
 * A problem record.
 */
public class Problem extends EntityBeanObject {
}
