/*
 * Tree node for factor output. addChildren creates the child list on first use, so leaves keep
 * factors null, and it returns the node for chaining.
 */
package kd.bos.olapServer2.function

class FactorNode(val name: String, val operator: String? = null, var storageType: String? = null, var factors: ArrayList<FactorNode>? = null, val aggShieldRule: String? = null) {
    fun addChildren(child: FactorNode): FactorNode {
        val factors = this.factors ?: ArrayList<FactorNode>().also { this.factors = it }
        factors.add(child)
        return this
    }
}
