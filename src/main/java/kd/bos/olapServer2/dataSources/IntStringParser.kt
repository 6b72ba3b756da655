/*
 * Splits a string of the form digits, colon, text into the number and the text after the first
 * colon. For example, "12:abc" gives (12, "abc"), "7:" gives (7, "") and ":x" gives (0, "x").
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.tools.Res

public object IntStringParser{

    public fun parse(str:String) : IntStringPair {
        require(str.isNotEmpty())
        var number : Int = 0
        var splitChar :Int= -1
        for(i in 0.. str.length -1) {
            val  ch = str[i]
            if(ch in '0'..'9') {
                number = number * 10 + (ch - '0' )
            }
            else if( ch == ':' ){
                splitChar = i

                break
            }
            else{
                // Any non-digit before the colon, as in "1a:x", fails here.
                throw Res.getRuntimeException(Res.arrayJsonReaderException_6, str)
            }
        }

        if( splitChar < 0 ){

            // A string with no colon, such as "12", fails here; an empty string already failed the
            // require above.
            throw Res.getRuntimeException(Res.arrayJsonReaderException_7, str)
        }

        require( number >= 0 ) { "error number: $number" }

        if( splitChar == str.length - 1) {
            return IntStringPair(number,"")
        }
        else{
            return IntStringPair(number, str.substring(splitChar + 1))
        }
    }
}
