/*
 * Pairs a member with one property name and its replacement value.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer2.metadata.Member

class SlowEvolvingMember(var current: Member, var propertyName: String, var newValue: Any?)
