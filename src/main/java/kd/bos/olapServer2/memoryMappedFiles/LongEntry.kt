package kd.bos.olapServer2.memoryMappedFiles
