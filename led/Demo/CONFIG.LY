[Font]
FontCount=1
Font1=ASC8X16.FON,0,A,8,16
