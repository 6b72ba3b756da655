package kd.bos.olapServer2.function

/**
 * The name and description of one registered function, as listed to clients.
 */
class FunctionDefine(val name: String, val description: String)
