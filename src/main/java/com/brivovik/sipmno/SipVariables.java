package com.brivovik.sipmno;

/**
 * Shared constants of the SIP library, read unqualified by the classes that implement it.
 */
public interface SipVariables {
}
