package kd.bos.olapServer2.computingEngine.batchTasks
