/*
 * Joins the save, calc, redo and row index map writer roles into one interface.
 */
package kd.bos.olapServer2.storages

interface IInputRowWriter :
    IInputRowWriter4Save,
    IInputRowWriter4Calc,
    IInputRowWriter4Redo,
    IInputRowIndexMap
